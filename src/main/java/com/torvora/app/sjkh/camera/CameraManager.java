package com.torvora.app.sjkh.camera;

/**
 * The app's record of which camera faces where (Camera.CameraInfo facing: 0 back, 1 front).
 */
public class CameraManager {

    private static final CameraManager INSTANCE = new CameraManager();

    /**
     * There is no setter, so facing is always 0, the back camera.
     */
    private int facing = 0;

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public int getFacing() {
        return facing;
    }
}
