/*
 * Shows the call order a caller follows: get the delegates after the activity is set up, init
 * them, preload, drain the main looper so answers arrive, then play and close.
 */
package com.sf.flat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sf.flat.da.DABaseDelegate;
import com.sf.flat.da.DAManager;
import com.sf.flat.da.callback.IDaCallback;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the script side's part, run under Robolectric. Starts the app, inits both delegates
 * with the app ids from strings.xml, then preloads and plays a Kuaishou feed ad (closed again by
 * closePlay) and a Tencent splash ad (which dismisses itself), printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each event is prefixed with name, so the output shows which request it answers.
     */
    private static IDaCallback printing(String name) {
        return new IDaCallback() {
            public void onLoadSuccess(JSONObject appInfo) {
                System.out.println(name + " onLoadSuccess " + appInfo);
            }

            public void onLoadFail(String msg) {
                System.out.println(name + " onLoadFail " + msg);
            }

            public void onStartPlay() {
                System.out.println(name + " onStartPlay");
            }

            public void onClick() {
                System.out.println(name + " onClick");
            }

            public void onClose(int closeType, String msg, JSONObject appInfo) {
                System.out.println(name + " onClose " + closeType + " " + msg + " " + appInfo);
            }
        };
    }

    @Test
    public void run() {
        // Sends android.util.Log output, LogHelper's included, to standard output.
        ShadowLog.stream = System.out;
        // setup runs onCreate, which binds DAManager and so creates both delegates.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DABaseDelegate ks = DAManager.getInstance().getDelegate("ks");
        DABaseDelegate tencent = DAManager.getInstance().getDelegate("tencent");
        // A 10 s load timeout and a 600 s cache expiry.
        ks.init(activity, 10, 600, "", "");
        tencent.init(activity, 10, 600, "", "");

        // The feed's size, w and h, goes in expressSize at preload; its position goes in at play.
        ks.preload(10, "1001", printing("ks feed preload"), "{\"w\":300,\"h\":200}", 0);
        tencent.preload(4, "2001", printing("tencent splash preload"), "", 0);
        // Preload answers come back through the main looper, so nothing prints until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        // otherPage is 1 here; x and y place the feed, in dp, as the margins asserted in the tests
        // show.
        ks.play(10, "1001", printing("ks feed play"), "{\"x\":0,\"y\":40}", 1, 0, false);
        // One second of looper time lets the feed show before closePlay takes it away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ks.closePlay();
        tencent.play(4, "2001", printing("tencent splash play"), "", 2, 0, false);
        // Advances looper time so the splash countdown can run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
