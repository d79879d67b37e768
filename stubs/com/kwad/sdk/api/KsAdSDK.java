package com.kwad.sdk.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Kuaishou ad SDK, written for this project: it serves placeholder ads on this
 * device and talks to no ad server.
 */
public class KsAdSDK {
    private static final KsLoadManager sLoadManager = new KsLoadManager();

    public static void init(Context context, SdkConfig config) {
        Log.i("KsAdSDK", "stand-in init appId:" + config.appId + " app:" + config.appName);
    }

    /** The stand-in's own version; a test may set another. */
    public static String version = "0.0.1";

    public static String getSDKVersion() {
        return version;
    }

    public static KsLoadManager getLoadManager() {
        return sLoadManager;
    }
}
