package com.torvora.app.sjkh.core;

import android.app.Application;

import com.torvora.app.sjkh.util.NetworkUtils;

/**
 * Sets up what the SDK's parts share for the whole process.
 */
public class SdkBootstrap {

    /**
     * Call once per process. NetworkUtils receives the application context, never an Activity.
     */
    public static void init(Application app) {
        // the one connectivity receiver that NetworkUtils hands listeners to
        NetworkUtils.init(app.getApplicationContext());
    }
}
