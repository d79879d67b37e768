/*
 * Contract for one ad network's delegate: DAManager creates and binds each one, the caller inits
 * it with time limits, then preloads, plays and closes ads keyed by an ad type number and a
 * position id.
 */
package com.sf.flat.da;

import android.content.Context;
import android.view.ViewGroup;

import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;

/**
 * 广告代理基类
 */
public abstract class DABaseDelegate {
    protected int preloadTimeoutSec;
    protected int preloadExpireSec;

    /**
     * Keeps the load timeout and cache expiry in seconds, as given; the tests pass 0 to force a
     * timeout or an immediate expiry.
     */
    public void init(Context context, int loadTimeoutSec, int expireSec, String appId, String listId) {
        preloadTimeoutSec = loadTimeoutSec;
        preloadExpireSec = expireSec;
    }

    public abstract boolean hasInited();

    public abstract void bindActivity(MainActivity activity, ViewGroup adViewContainer);

    public abstract void preload(int type, String posId, IDaCallback callback, String expressSize, long extraData);

    public abstract boolean isPreloaded(int type, String posId);

    public abstract void dropPreload(int type, String posId);

    public abstract void onRestart();

    public abstract void play(int type, String posId, IDaCallback callback, String expressSize, long otherPage, long extraData, boolean bSentLoadEv);

    public abstract void closePlay();

    public abstract void closeDraw();
}
