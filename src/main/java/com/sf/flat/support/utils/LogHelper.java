/*
 * Writes info-level messages under tag "sf", which the tests read back.
 */
package com.sf.flat.support.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "sf";

    public static void log(String s) {
        Log.i(TAG, s);
    }
}
