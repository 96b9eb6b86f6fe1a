package com.drameto.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import com.drameto.camera.utils.JUGNDCMP_FileManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The host's part of the camera, a device that Robolectric's camera shadow stands in for. */
final class CameraHost {

    /**
     * Registers a camera with small 16x8 preview frames and continuous focus; the returned
     * parameters are the ones the app gets when it opens it.
     */
    static Camera.Parameters addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(16, 8);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.release();
        return parameters;
    }

    static Camera.Parameters addZoomingBackCamera() {
        Camera.Parameters parameters = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "4");
        parameters.set("zoom-ratios", "100,150,200,300,400");
        return parameters;
    }

    /** The device's H.264 encoder: Robolectric's codec shadow, passing the frames through. */
    static void addVideoEncoder() {
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    static JUGNDCMP_MainActivity launch() {
        return Robolectric.buildActivity(JUGNDCMP_MainActivity.class).setup().get();
    }

    /** Presses a view of the activity's screen. */
    static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The photo or video the app registered last. */
    static File lastSaved() {
        return JUGNDCMP_FileManager.getInstance().getFiles().get(0);
    }

    static int lastPhotoPixel(int x, int y) {
        return BitmapFactory.decodeFile(lastSaved().getPath()).getPixel(x, y);
    }

    static Camera openedCamera(Activity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    /** Hands the open camera one NV21 preview frame: the left columns with luma leftY, the rest with rightY. */
    static void previewFrame(Activity activity, int leftY, int rightY, int u, int v) {
        Camera camera = openedCamera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            frame[i] = (byte) (i % size.width < size.width / 2 ? leftY : rightY);
        }
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Lets java.util.Timer tasks tick, then runs what they posted to the main thread. */
    static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
