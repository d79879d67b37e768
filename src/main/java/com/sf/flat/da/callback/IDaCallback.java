package com.sf.flat.da.callback;

import org.json.JSONObject;

/**
 * 广告回调, handed in by the caller of a delegate (the game's script side).
 */
public interface IDaCallback {
    void onLoadSuccess(JSONObject appInfo);

    void onLoadFail(String msg);

    void onStartPlay();

    void onClick();

    /**
     * closeType says how the ad ended; for example, 2 after a full watch.
     */
    void onClose(int closeType, String msg, JSONObject appInfo);
}
