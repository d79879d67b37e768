/*
 * Holds the application context for code that has no activity at hand, and keeps a per-install
 * device UUID in shared preferences. init must run before either getter.
 */
package com.sf.flat.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XFramework {
    private static Context sAppContext;

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sAppContext;
    }

    /**
     * A random UUID made once and kept in the app's preferences.
     */
    public static String getDeviceUUID() {
        // Needs init to have run, because sAppContext is null until then.
        SharedPreferences prefs = sAppContext.getSharedPreferences("xframework", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but later calls already read the new value from
            // memory.
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
