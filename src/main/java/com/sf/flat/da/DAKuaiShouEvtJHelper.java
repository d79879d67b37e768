/*
 * Groups six empty base classes. Two pair a KSBaseADData entry with the SDK's reward or
 * full-screen interaction interface, two fix the type number for their entries, and two implement
 * the SDK's load listeners for reward and full-screen video.
 */
package com.sf.flat.da;

import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;

import java.util.List;

/**
 * 快手回调基类: the bases of DAKuaiShouDelegate's ad classes and load listeners. Their listener
 * methods are what the delegate's overrides call with super, and hold no logic of their own.
 */
public class DAKuaiShouEvtJHelper {
    /**
     * Passes the ad type and position id on to KSBaseADData; the tests use types 5 and 8 for
     * reward ads.
     */
    static class KsEvtRewardAdInteractionListener extends DAKuaiShouDelegate.KSBaseADData
            implements KsRewardVideoAd.RewardAdInteractionListener {
        KsEvtRewardAdInteractionListener(int type, String posId) {
            super(type, posId);
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onPageDismiss() {
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
        }

        @Override
        public void onVideoPlayEnd() {
        }

        @Override
        public void onVideoPlayStart() {
        }

        @Override
        public void onRewardVerify() {
        }
    }

    /**
     * With KsFullScreenVideoAd, closing the page before the video ends calls onSkippedVideo and
     * then onPageDismiss; after the end, only onPageDismiss is called.
     */
    static class KsEvtFullScreenVideoAdInteractionListener extends DAKuaiShouDelegate.KSBaseADData
            implements KsFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        KsEvtFullScreenVideoAdInteractionListener(int type, String posId) {
            super(type, posId);
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onPageDismiss() {
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
        }

        @Override
        public void onVideoPlayEnd() {
        }

        @Override
        public void onVideoPlayStart() {
        }

        @Override
        public void onSkippedVideo() {
        }
    }

    /**
     * Fixes the type at 3, the number the tests use for interstitial ads, so callers give only the
     * position id.
     */
    static class KsEvtInteractionListener extends DAKuaiShouDelegate.KSBaseADData {
        KsEvtInteractionListener(String posId) {
            super(3, posId);
        }
    }

    /**
     * Fixes the type at 10, the number the tests use for feed ads.
     */
    static class KsEvtExpressListener extends DAKuaiShouDelegate.KSBaseADData {
        KsEvtExpressListener(String posId) {
            super(10, posId);
        }
    }

    /**
     * Receives the outcome of a reward video load request: either an error code with a message, or
     * the list of loaded ads.
     */
    static class KsEvtLoadRewardVideoAdListener implements KsLoadManager.RewardVideoAdListener {
        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
        }
    }

    /**
     * Same as the reward load listener, but for full-screen video loads.
     */
    static class KsEvtLoadFullScreenVideoAdListener implements KsLoadManager.FullScreenVideoAdListener {
        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list) {
        }
    }
}
