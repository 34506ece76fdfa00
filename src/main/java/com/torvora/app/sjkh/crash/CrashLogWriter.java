package com.torvora.app.sjkh.crash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Adds the device's brand and details to a crash log file.
 */
public class CrashLogWriter {

    public static void write(File log, String brand, String deviceInfo) {
        // Opens in append mode, so the brand and device lines follow the stack trace instead of
        // replacing it.
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write("Brand: " + brand + "\n");
            writer.write("Device: " + deviceInfo + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
