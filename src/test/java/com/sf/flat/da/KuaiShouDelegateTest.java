/*
 * Runs the shared cache tests and the per-type flows against the "ks" delegate, checking the exact
 * callback sequence each ad type produces and how feed ads are placed and scaled in the activity.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.kwad.sdk.api.KsAdSDK;

import java.util.List;

import org.junit.Test;

import placeholder.AdPage;

public class KuaiShouDelegateTest extends AdTestBase {
    @Override
    String delegateName() {
        return "ks";
    }

    /**
     * Type 5 with extraData 7: the preload answers only after idle, play then starts from the
     * cache, and backing out after the full video closes with 2.
     */
    @Test
    public void rewardPreloadedPlaysAndClosesWith2WhenWatchedToTheEnd() {
        DABaseDelegate ks = launch(10, 600);
        Calls preload = new Calls();
        ks.preload(5, "101", preload, "", 7);
        // Not ready until the load answer has run on the main looper.
        assertFalse(ks.isPreloaded(5, "101"));
        idle();
        assertEquals(List.of("load"), preload.list);
        assertTrue(ks.isPreloaded(5, "101"));

        Calls play = new Calls();
        ks.play(5, "101", play, "", 1, 7, false);
        // "start" arrives at once, with no idle, because the ad was already cached.
        assertEquals(List.of("start"), play.list);
        // AdPage.VIDEO_MS of looper time lets the page's video reach its end.
        waitFor(AdPage.VIDEO_MS);
        backOnPage();
        assertEquals(List.of("start", "close:2:"), play.list);
    }

    /**
     * Type 8 needs no preload: play loads it, so the page appears only after idle; a tap gives
     * "click", and backing out before the video ends gives 7 with an empty message.
     */
    @Test
    public void rewardPlayedWithoutPreloadTakesATapAndClosedEarlyGives7() {
        DABaseDelegate ks = launch(10, 600);
        Calls play = new Calls();
        ks.play(8, "102", play, "", 1, 7, false);
        idle();
        tapPage();
        backOnPage();
        assertEquals(List.of("start", "click", "close:7:"), play.list);
    }

    /**
     * With the SDK version at 3.3, load and play must still complete and close with the same types
     * as usual.
     */
    @Test
    public void rewardAndFullScreenLoadAndPlayWhenTheSdkVersionGivesNoAppInfo() {
        DABaseDelegate ks = launch(10, 600);
        // version is static, so the finally block puts back "0.0.1" for later tests in the same
        // JVM.
        KsAdSDK.version = "3.3";
        try {
            Calls preload = new Calls();
            ks.preload(5, "116", preload, "", 7);
            idle();
            assertEquals(List.of("load"), preload.list);

            Calls reward = new Calls();
            ks.play(5, "116", reward, "", 1, 7, false);
            // No idle is needed before this: the ad was cached, and backOnPage idles first itself.
            backOnPage();
            assertEquals(List.of("start", "close:7:"), reward.list);

            Calls full = new Calls();
            ks.play(6, "117", full, "", 1, 0, false);
            idle();
            backOnPage();
            // Full-screen type 6 closed before its video ends gives 3, as in the skip case.
            assertEquals(List.of("start", "close:3:"), full.list);
        } finally {
            KsAdSDK.version = "0.0.1";
        }
    }

    /**
     * Types 6 and 9 both play full-screen without preload: reaching the end of the video gives 2,
     * and closing early gives 3.
     */
    @Test
    public void fullScreenPlayedToTheEndGives2AndSkippedGives3() {
        DABaseDelegate ks = launch(10, 600);
        Calls ended = new Calls();
        ks.play(6, "103", ended, "", 1, 0, false);
        idle();
        waitFor(AdPage.VIDEO_MS);
        backOnPage();
        assertEquals(List.of("start", "close:2:"), ended.list);

        Calls skipped = new Calls();
        ks.play(9, "104", skipped, "", 1, 0, false);
        idle();
        backOnPage();
        assertEquals(List.of("start", "close:3:"), skipped.list);
    }

    /**
     * Type 3 loads and answers "load", yet isPreloaded stays false; playing still shows it, and
     * backing out closes once, with 2.
     */
    @Test
    public void interstitialClosesOnceWith2AndNeverCountsAsPreloaded() {
        DABaseDelegate ks = launch(10, 600);
        Calls preload = new Calls();
        ks.preload(3, "105", preload, "", 0);
        idle();
        assertEquals(List.of("load"), preload.list);
        assertFalse(ks.isPreloaded(3, "105"));

        Calls play = new Calls();
        ks.play(3, "105", play, "", 1, 0, false);
        backOnPage();
        assertEquals(List.of("start", "close:2:"), play.list);
    }

    /**
     * Feed type 10 takes w and h at preload and x and y at play.
     */
    @Test
    public void feedShowsAtItsPlaceInTheActivityUntilClosePlay() {
        DABaseDelegate ks = launch(10, 600);
        Calls preload = new Calls();
        ks.preload(10, "106", preload, "{\"w\":180,\"h\":100}", 0);
        idle();
        assertEquals(List.of("load"), preload.list);

        Calls play = new Calls();
        ks.play(10, "106", play, "{\"x\":10,\"y\":40}", 1, 0, false);
        FrameLayout container = (FrameLayout) shownContainer();
        assertEquals(1, container.getChildCount());
        // y of 40 dp becomes the container's top margin in px.
        assertEquals(DAConfig.dpToPx(40), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
        // The screen-wide feed view is scaled to the requested width: 180 dp at density 2 is 360
        // px, and over a 1080 px screen that gives 0.333.
        assertEquals((float) DAConfig.dpToPx(180) / DAConfig.screenWidth, container.getScaleX(), 0.001f);
        assertEquals(List.of("start"), play.list);

        ks.closePlay();
        // closePlay closes with 2 and "close", and takes the container out of the activity.
        assertEquals(List.of("start", "close:2:close"), play.list);
        assertNull(shownContainer());

        Calls badSize = new Calls();
        // expressSize must be JSON: "180x100" fails at once, before any idle, with "not support".
        ks.preload(10, "107", badSize, "180x100", 0);
        assertEquals(List.of("fail:not support"), badSize.list);
    }

    /**
     * onRestart detaches the waiting callback without answering it, yet the load still finishes
     * and type 9 counts as preloaded.
     */
    @Test
    public void onRestartDetachesWaitingCallbacksAndKeepsTheLoadedAd() {
        DABaseDelegate ks = launch(10, 600);
        Calls preload = new Calls();
        ks.preload(9, "115", preload, "", 0);
        ks.onRestart();
        idle();
        assertEquals(List.of(), preload.list);
        assertTrue(ks.isPreloaded(9, "115"));
    }
}
