package com.sf.flat.da;

import com.sf.flat.da.callback.IDaCallback;

/**
 * 广告数据基类: the state of one cached ad entry.
 */
public class DABaseData {
    public String codeId;
    public boolean bReady;
    public boolean bLoading;
    public boolean bShow;
    public boolean bComplete;
    public boolean bCancel;
    public boolean bLandscape;
    public long loadTs;
    public long pid;
    public IDaCallback preloadCB;
    public IDaCallback playCB;

    void preload() {
    }

    void play() {
    }

    /**
     * True once more than sec seconds have passed since loadTs.
     */
    boolean isExpired(int sec) {
        // Multiplying by 1000L makes the product long, so a large sec cannot overflow int. With
        // sec 0, one elapsed millisecond already counts as expired.
        return System.currentTimeMillis() - loadTs > sec * 1000L;
    }
}
