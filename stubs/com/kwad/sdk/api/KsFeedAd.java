package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import placeholder.SolidView;

/**
 * Stand-in for the Kuaishou ad SDK, written for this project: a feed ad, a screen-wide
 * placeholder view. A long press on it is the dislike.
 */
public class KsFeedAd {
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();
    }

    private AdInteractionListener listener;

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getFeedView(Context context) {
        View view = new SolidView(context, Color.rgb(0x8E, 0x24, 0xAA),
                () -> listener.onAdShow(), () -> listener.onAdClicked());
        view.setOnLongClickListener(v -> {
            listener.onDislikeClicked();
            return true;
        });
        int width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(new ViewGroup.LayoutParams(width, width * 9 / 16));
        return view;
    }
}
