/*
 * Shared entry point to the ad delegates, with a main-thread handler and log sinks for ad events.
 * MainActivity binds it on each creation, and callers then look delegates up by name; events sent
 * here are only logged.
 */
package com.sf.flat.da;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sf.flat.MainActivity;
import com.sf.flat.support.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告管理: holds one delegate per ad network, "ks" and "tencent".
 */
public class DAManager {
    private static DAManager sInstance;

    public static DAManager getInstance() {
        if (sInstance == null) {
            sInstance = new DAManager();
        }
        return sInstance;
    }

    /**
     * Tied to the main looper; the tests advance that looper through Robolectric's shadow.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DABaseDelegate> mDelegates = new HashMap<>();

    /**
     * Creates the delegates on first use and binds each to the activity with an ad container of
     * its own.
     */
    public void bindActivity(MainActivity activity) {
        // Filled only once, so a recreated activity gets the same delegate objects; the tests rely
        // on this across launches.
        if (mDelegates.isEmpty()) {
            mDelegates.put("ks", new DAKuaiShouDelegate());
            mDelegates.put("tencent", new DATencentDelegate());
        }
        // Every bind, including after recreation, hands each delegate a new, unattached
        // FrameLayout; this method does not place it.
        for (DABaseDelegate delegate : mDelegates.values()) {
            delegate.bindActivity(activity, new FrameLayout(activity));
        }
    }

    public DABaseDelegate getDelegate(String name) {
        // Null for any name other than "ks" and "tencent", and before bindActivity has run.
        return mDelegates.get(name);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void onEvent(long pid, int evt, JSONObject data) {
        LogHelper.log("[da] event pid:" + pid + " evt:" + evt + " " + data);
    }

    public static void onLoadEvent(String name, long loadStartTs) {
        // Logs the time elapsed since loadStartTs: a start of 1000 read at 1250 logs 250ms.
        LogHelper.log("[da] " + name + " " + (System.currentTimeMillis() - loadStartTs) + "ms");
    }
}
