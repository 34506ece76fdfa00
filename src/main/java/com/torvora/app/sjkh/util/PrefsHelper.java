/*
 * Stores one string in the file named after the package plus "_preferences", which is the file
 * Android's default shared preferences use, and writes it synchronously with commit.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;

/**
 * Writes the app's (default) shared preferences.
 */
public class PrefsHelper {

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }
}
