/*
 * Runs the shared cache tests and the per-type flows against the "tencent" delegate. It covers
 * reward, splash, interstitial, banner and express ads, how each is laid out in the activity, and
 * how dropPreload and onRestart treat waiting callbacks and a showing ad.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;

import java.util.List;

import org.junit.Test;

import placeholder.AdPage;

public class TencentDelegateTest extends AdTestBase {
    @Override
    String delegateName() {
        return "tencent";
    }

    /**
     * As in the ks reward flow: the ad is ready only after idle, play starts from the cache, and
     * it closes with 2 after the full video.
     */
    @Test
    public void rewardWatchedToTheEndAndClosedGives2() {
        DABaseDelegate tencent = launch(10, 600);
        Calls preload = new Calls();
        tencent.preload(5, "201", preload, "", 7);
        assertFalse(tencent.isPreloaded(5, "201"));
        idle();
        assertEquals(List.of("load"), preload.list);
        assertTrue(tencent.isPreloaded(5, "201"));

        Calls play = new Calls();
        tencent.play(5, "201", play, "", 1, 7, false);
        waitFor(AdPage.VIDEO_MS);
        backOnPage();
        assertEquals(List.of("start", "close:2:"), play.list);
    }

    /**
     * Here an early close of type 8 after a tap gives 8 with the message "unknown", where the ks
     * delegate gives 7.
     */
    @Test
    public void rewardPlayedWithoutPreloadTakesATapAndClosedEarlyGives8() {
        DABaseDelegate tencent = launch(10, 600);
        Calls play = new Calls();
        tencent.play(8, "202", play, "", 1, 7, false);
        idle();
        tapPage();
        backOnPage();
        assertEquals(List.of("start", "click", "close:8:unknown"), play.list);
    }

    /**
     * Splash type 4 plays without preload; both its container and its view fill the parent's
     * height, and after SplashAD.COUNTDOWN_MS it closes with 2 by itself and leaves the activity.
     */
    @Test
    public void splashFillsTheAdContainerAndClosesWith2AfterItsCountdown() {
        DABaseDelegate tencent = launch(10, 600);
        Calls play = new Calls();
        tencent.play(4, "203", play, "", 1, 0, false);
        idle();
        ViewGroup container = shownContainer();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getChildAt(0).getLayoutParams().height);
        assertEquals(List.of("start"), play.list);

        waitFor(SplashAD.COUNTDOWN_MS);
        assertEquals(List.of("start", "close:2:"), play.list);
        assertNull(shownContainer());
    }

    /**
     * Interstitial type 3 needs no preload and closes with 2 on back.
     */
    @Test
    public void interstitialClosesWith2() {
        DABaseDelegate tencent = launch(10, 600);
        Calls play = new Calls();
        tencent.play(3, "204", play, "", 1, 0, false);
        idle();
        backOnPage();
        assertEquals(List.of("start", "close:2:"), play.list);
    }

    /**
     * Banner type 2 takes its image size at preload, and iw and ih set the aspect ratio.
     */
    @Test
    public void bannerShowsFullWidthAtTheBottomUntilClosePlay() {
        DABaseDelegate tencent = launch(10, 600);
        Calls preload = new Calls();
        tencent.preload(2, "205", preload, "{\"iw\":640,\"ih\":100,\"it\":30}", 0);
        idle();
        assertEquals(List.of("load"), preload.list);

        Calls play = new Calls();
        tencent.play(2, "205", play, "", 1, 0, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shownContainer().getLayoutParams();
        // The banner's container sits at the bottom edge.
        assertEquals(Gravity.BOTTOM, lp.gravity);
        View banner = shownContainer().getChildAt(0);
        assertEquals(DAConfig.screenWidth, banner.getLayoutParams().width);
        // Integer division: a 1080 px screen gives 1080 * 100 / 640 = 168.
        assertEquals(DAConfig.screenWidth * 100 / 640, banner.getLayoutParams().height);
        assertEquals(List.of("start"), play.list);

        tencent.closePlay();
        assertEquals(List.of("start", "close:2:close"), play.list);
        assertNull(shownContainer());
    }

    /**
     * Express type 10: x and y become left and top margins in px, and a tap on the shown view is
     * reported as "click" before closePlay's close.
     */
    @Test
    public void expressShowsAtItsMarginsTakesATapAndClosesOnClosePlay() {
        DABaseDelegate tencent = launch(10, 600);
        Calls preload = new Calls();
        tencent.preload(10, "206", preload, "{\"w\":300,\"h\":150}", 0);
        idle();
        assertEquals(List.of("load"), preload.list);

        Calls play = new Calls();
        tencent.play(10, "206", play, "{\"x\":20,\"y\":30}", 1, 0, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shownContainer().getLayoutParams();
        assertEquals(DAConfig.dpToPx(20), lp.leftMargin);
        assertEquals(DAConfig.dpToPx(30), lp.topMargin);
        shownContainer().getChildAt(0).performClick();

        tencent.closePlay();
        assertEquals(List.of("start", "click", "close:2:close"), play.list);
        assertNull(shownContainer());
    }

    /**
     * Dropping right after preload means the waiting callback never hears the load answer.
     */
    @Test
    public void dropPreloadDetachesTheWaitingCallback() {
        DABaseDelegate tencent = launch(10, 600);
        Calls dropped = new Calls();
        tencent.preload(5, "211", dropped, "", 0);
        tencent.dropPreload(5, "211");
        idle();
        assertEquals(List.of(), dropped.list);
    }

    /**
     * onRestart detaches the pending preload's callback, closes the showing express ad with 2 and
     * "restart", and removes its container.
     */
    @Test
    public void onRestartDetachesWaitingCallbacksAndClosesTheShowingAd() {
        DABaseDelegate tencent = launch(10, 600);
        Calls showing = new Calls();
        // Size and position are both given at play, since this express ad was not preloaded.
        tencent.play(10, "216", showing, "{\"w\":300,\"h\":150,\"x\":0,\"y\":0}", 1, 0, false);
        idle();
        Calls preload = new Calls();
        tencent.preload(8, "217", preload, "", 0);

        tencent.onRestart();
        idle();
        assertEquals(List.of(), preload.list);
        assertEquals(List.of("start", "close:2:restart"), showing.list);
        assertNull(shownContainer());
    }
}
