package com.torvora.app.sjkh.util;

import android.util.Log;

/**
 * SDK-wide switches; log output goes to the Android log only while enabled is true.
 */
public class AppConfig {

    private static final String TAG = "sjkh";

    /**
     * This is off by default, and every log method below drops its message until it is set to
     * true.
     */
    public static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void logDebug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
