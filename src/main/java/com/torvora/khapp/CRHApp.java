/*
 * Runs once at process start: it stores the application context, initializes the SDK, switches
 * AppConfig.enabled on, and creates a CrashHandler whose onCrash writes the crash log with the
 * brand and device details.
 */
package com.torvora.khapp;

import android.app.Application;

import com.torvora.app.sjkh.core.ContextHolder;
import com.torvora.app.sjkh.core.SdkBootstrap;
import com.torvora.app.sjkh.crash.CrashHandler;
import com.torvora.app.sjkh.crash.CrashLogWriter;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.PrefsHelper;

import java.io.File;

public class CRHApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ContextHolder.init(getApplicationContext());
        SdkBootstrap.init(this);
        AppConfig.enabled = true;
        new CrashHandler(getApplicationContext()) {

            @Override
            protected void onCrash(String brand, String deviceInfo, File log) {
                CrashLogWriter.write(log, brand, deviceInfo);
                // Stores the log's absolute path under crash_log_path, after CrashLogWriter has
                // written the file.
                PrefsHelper.putString(CRHApp.this.getApplicationContext(), "crash_log_path", log.getAbsolutePath());
            }
        };
    }
}
