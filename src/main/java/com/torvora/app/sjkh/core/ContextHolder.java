package com.torvora.app.sjkh.core;

import android.content.Context;

/**
 * Keeps the application context for the SDK's parts.
 */
public class ContextHolder {

    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context, so no Activity is held after it ends.
        context = ctx.getApplicationContext();
    }
}
