/*
 * Installs itself as the process-wide handler in its constructor, keeping the handler it replaces
 * so that handler still gets the crash afterwards. uncaughtException writes the thread name and
 * stack trace to a file under files/crash named by the current time in milliseconds. It then
 * builds a device description from Build and calls onCrash with the brand, that description and
 * the file. An IOException while writing skips onCrash, but the exception is still handed on.
 */
package com.torvora.app.sjkh.crash;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Once constructed, the default handler for uncaught exceptions: writes the stack trace to a log
 * file in the app's storage, reports it through onCrash, then hands the exception on.
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // Keeps the application context, since the handler stays installed for the life of the
        // process.
        this.context = context.getApplicationContext();
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    protected abstract void onCrash(String brand, String deviceInfo, File log);

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(context.getFilesDir(), "crash");
            dir.mkdirs();
            File log = new File(dir, "crash_" + System.currentTimeMillis() + ".log");
            try (PrintWriter writer = new PrintWriter(new FileWriter(log))) {
                writer.println("Thread: " + thread.getName());
                ex.printStackTrace(writer);
            }
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (SDK " + Build.VERSION.SDK_INT + ")";
            onCrash(Build.BRAND, deviceInfo, log);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
