/*
 * Gives subclasses helpers to start MainActivity, init a delegate, advance the main looper, and
 * tap or back out of the newest dialog page. It also holds three shared tests, on cache answers,
 * expiry and load timeout, that run against each subclass's delegate.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launches the app as a user does and drives its ads through one of DAManager's delegates, with
 * the cache rules that both delegates keep alike. DAManager outlives a test, so each test uses
 * position ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /** Records what a delegate tells the script side. */
    static class Calls implements IDaCallback {
        /**
         * Events in arrival order as short strings compared whole, e.g. "close:2:" for closeType 2
         * with an empty message.
         */
        final List<String> list = new ArrayList<>();

        public void onLoadSuccess(JSONObject appInfo) {
            list.add("load");
        }

        public void onLoadFail(String msg) {
            list.add("fail:" + msg);
        }

        public void onStartPlay() {
            list.add("start");
        }

        public void onClick() {
            list.add("click");
        }

        public void onClose(int closeType, String msg, JSONObject appInfo) {
            list.add("close:" + closeType + ":" + msg);
        }
    }

    /**
     * Set by launch and read by shownContainer.
     */
    MainActivity activity;

    /**
     * The name passed to DAManager.getDelegate: "ks" or "tencent" in the subclasses.
     */
    abstract String delegateName();

    /**
     * Each call builds a new activity, which rebinds the shared delegates, then inits with the
     * given limits.
     */
    DABaseDelegate launch(int loadTimeoutSec, int expireSec) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DABaseDelegate delegate = DAManager.getInstance().getDelegate(delegateName());
        delegate.init(activity, loadTimeoutSec, expireSec, "", "");
        return delegate;
    }

    /**
     * Runs every main-looper task already due, without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms and runs the tasks that come due.
     */
    static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The ad page on screen. */
    static Dialog page() {
        // The latest dialog that Robolectric saw created.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the first child of the page's content view, then runs the callbacks that follow.
     */
    static void tapPage() {
        ((ViewGroup) page().findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
    }

    /**
     * Idles first so that a page opened by a just-posted task exists, then sends a full down and
     * up back press, since a dialog acts on back at key up.
     */
    static void backOnPage() {
        idle();
        Dialog page = page();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The ad container that a delegate put into the activity's content, or null. */
    ViewGroup shownContainer() {
        // The content's first child is MainActivity's FrameLayout; the first child of that, if
        // any, is taken as the delegate's container.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content.getChildCount() > 0 ? (ViewGroup) content.getChildAt(0) : null;
    }

    /**
     * A second preload of a ready entry answers "load" at once, with no idle, and a type the
     * delegate does not know (7) closes with 8 and "not support".
     */
    @Test
    public void cacheAnswersReadyAdsAtOnceForgetsDroppedOnesAndRejectsUnknownTypes() {
        DABaseDelegate delegate = launch(10, 600);
        delegate.preload(5, "901", new Calls(), "", 0);
        idle();
        Calls again = new Calls();
        delegate.preload(5, "901", again, "", 0);
        assertEquals(List.of("load"), again.list);

        delegate.dropPreload(5, "901");
        assertFalse(delegate.isPreloaded(5, "901"));

        Calls unknown = new Calls();
        delegate.play(7, "902", unknown, "", 1, 0, false);
        assertEquals(List.of("close:8:not support"), unknown.list);
    }

    /**
     * With expiry 0, an entry counts as expired once any time has passed since it loaded, and the
     * waiting preload then fails with "expire".
     */
    @Test
    public void expiredEntryIsNotPreloadedAndFailsTheWaitingPreload() throws InterruptedException {
        DABaseDelegate delegate = launch(10, 0);
        Calls preload = new Calls();
        delegate.preload(5, "903", preload, "", 0);
        // Lets a few milliseconds of wall-clock time pass so the entry has aged before isPreloaded
        // is asked.
        Thread.sleep(5);
        assertFalse(delegate.isPreloaded(5, "903"));
        idle();
        assertEquals(List.of("fail:expire"), preload.list);
    }

    /**
     * With timeout 0, every load outlasts it: the preload fails with "timeout", and playing a type
     * with no preload (8) closes with 5 and an empty message.
     */
    @Test
    public void loadOutlivingTheTimeoutFailsThePreloadAndClosesAWaitingPlayWith5() {
        DABaseDelegate delegate = launch(0, 600);
        Calls preload = new Calls();
        delegate.preload(5, "904", preload, "", 0);
        idle();
        assertEquals(List.of("fail:timeout"), preload.list);

        Calls play = new Calls();
        delegate.play(8, "905", play, "", 1, 0, false);
        idle();
        assertEquals(List.of("close:5:"), play.list);
    }
}
