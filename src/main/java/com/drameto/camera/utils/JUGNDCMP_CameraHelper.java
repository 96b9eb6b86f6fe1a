/*
 * Wraps the legacy android.hardware.Camera API for counting, opening and describing cameras, and
 * for working out the preview rotation. Camera facts are copied into the helper's own CameraInfo2
 * holder, which hasCamera reuses across ids. The constructor does nothing with its activity, so an
 * instance can be created before any camera is touched.
 */
package com.drameto.camera.utils;

import android.app.Activity;
import android.hardware.Camera;

public class JUGNDCMP_CameraHelper {

    public JUGNDCMP_CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 cameraInfo = new CameraInfo2();
        // The camera count is queried again on each pass; with no cameras the loop never runs and
        // the answer is false.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == facing) return true;
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    // The display's rotation against the camera's mounting; a front camera's preview is mirrored,
    // so its angle is taken the other way round.
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: mounting 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0; the outer modulo turns 360 back into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back example: mounting 90 with the display at 90 gives (90-90+360)%360 = 0; adding 360
        // keeps the result non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Mutable holder that getCameraInfo fills with the platform's facing constant and the mounting
     * orientation in degrees.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
