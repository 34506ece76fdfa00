package com.torvora.app.sjkh.util;

import android.graphics.Matrix;

import java.io.File;

/**
 * Helpers for recorded media and the camera preview.
 */
public class MediaUtils {

    public static long getFileSize(File file) {
        // A missing file counts as 0 bytes.
        return file.exists() ? file.length() : 0;
    }

    public static String toSnapshotPath(String fileName) {
        // A null or empty name gives "" instead of a path.
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(fileName).getAbsolutePath();
    }

    /**
     * Maps the camera driver's face coordinates (-1000..1000 on both axes) onto a view of the
     * given size, mirrored for a front camera and rotated by the display orientation.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        // The order matters: mirror, then rotate, then scale, then translate. With no mirror or
        // rotation on a 400 x 300 view, driver point (1000, 1000) maps to (1000 * 400 / 2000 +
        // 200, 1000 * 300 / 2000 + 150) = (400, 300).
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }
}
