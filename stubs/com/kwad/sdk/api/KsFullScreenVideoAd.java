package com.kwad.sdk.api;

import android.app.Activity;
import android.graphics.Color;

import placeholder.AdPage;

/**
 * Stand-in for the Kuaishou ad SDK, written for this project: a full-screen video ad, shown as a
 * placeholder page. Closing it before its video ends skips the video.
 */
public class KsFullScreenVideoAd extends AdPage {
    public interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener listener;

    public boolean isAdEnable() {
        return !isShown();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, KsVideoPlayConfig config) {
        open(activity, Color.rgb(0x1E, 0x88, 0xE5));
    }

    @Override
    protected void onPageShow() {
        listener.onVideoPlayStart();
    }

    @Override
    protected void onVideoEnd() {
        listener.onVideoPlayEnd();
    }

    @Override
    protected void onPageClick() {
        listener.onAdClicked();
    }

    @Override
    protected void onPageClose(boolean videoEnded) {
        if (!videoEnded) {
            listener.onSkippedVideo();
        }
        listener.onPageDismiss();
    }
}
