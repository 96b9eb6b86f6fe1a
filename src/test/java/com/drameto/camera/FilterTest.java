/*
 * Robolectric tests of the filters, both on the camera screen's saved photos and on raw pixels.
 * The screen tests launch with one back camera, hand in a reddish NV21 frame and read back one
 * pixel of the saved JPEG. They allow a few levels of tolerance for compression and colour
 * conversion. The unit tests run filterFrame on one or two ARGB ints and compare exact values.
 */
package com.drameto.camera;

import static com.drameto.camera.CameraHost.addCamera;
import static com.drameto.camera.CameraHost.lastPhotoPixel;
import static com.drameto.camera.CameraHost.lastSaved;
import static com.drameto.camera.CameraHost.launch;
import static com.drameto.camera.CameraHost.press;
import static com.drameto.camera.CameraHost.previewFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.SeekBar;

import com.drameto.camera.gpuimage.GPUImageExposureFilter;
import com.drameto.camera.gpuimage.GPUImageGammaFilter;
import com.drameto.camera.gpuimage.GPUImageSaturationFilter;
import com.drameto.camera.utils.JUGNDCMP_GPUImageFilterTools.FilterAdjuster;
import com.drameto.camera.utils.JUGNDCMP_GPUImageMonochromeFilter;
import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private JUGNDCMP_MainActivity activity;

    @Before
    public void openCameraScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = launch();
    }

    /** Hands the camera a reddish frame (125, 57, 80) and takes a photo of it. */
    private int photographRed() {
        previewFrame(activity, 80, 80, 128, 160);
        press(activity, R.id.btnCapture);
        // Pixel (8, 4) lies in the right half of the 16x8 frame; both halves get the same luma
        // here, so the choice of half does not matter.
        return lastPhotoPixel(8, 4);
    }

    /**
     * Channel extraction from an ARGB int: red is bits 16 to 23, green bits 8 to 15 and blue bits
     * 0 to 7.
     */
    private static int red(int pixel) {
        return (pixel >> 16) & 0xff;
    }

    private static int green(int pixel) {
        return (pixel >> 8) & 0xff;
    }

    private static int blue(int pixel) {
        return pixel & 0xff;
    }

    @Test
    public void capturesFilteredFrameAsJpegTurnedWithThePhone() {
        int pixel = photographRed();
        assertEquals(125, red(pixel), 8);
        assertEquals(57, green(pixel), 8);
        File photo = lastSaved();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name)), photo.getParentFile());
        // Photos are named with digits only plus .jpg and saved in the Pictures subfolder named
        // after the app.
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        // A width of 16 matches the preview width, so at orientation 0 the photo is saved
        // unrotated.
        assertEquals(16, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        assertEquals("Image is capture", ShadowToast.getTextOfLatestToast());

        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        // At 90 degrees the photo is turned a quarter, so the 16x8 frame is saved 8 wide.
        listener.onOrientationChanged(90);
        press(activity, R.id.btnCapture);
        assertEquals(8, BitmapFactory.decodeFile(lastSaved().getPath()).getWidth());
    }

    @Test
    public void greenFilterTintsGreenAndColourFilterKeepsColour() {
        // The green filter hides the colour slider and tints the reddish frame strongly green.
        press(activity, R.id.btnGreen);
        assertEquals(View.GONE, activity.findViewById(R.id.layColor).getVisibility());
        int pixel = photographRed();
        assertTrue(green(pixel) > red(pixel) + 100 && green(pixel) > blue(pixel) + 100);

        // Colour mode brings the slider back and keeps red well above green.
        press(activity, R.id.btnColorCamera);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layColor).getVisibility());
        pixel = photographRed();
        assertTrue(red(pixel) > green(pixel) + 50);
    }

    @Test
    public void slidersChangeTheLiveFilter() {
        ((SeekBar) activity.findViewById(R.id.seekBarColor)).setProgress(0);
        // With the colour slider at 0 the saturation is 0, so the three channels come out nearly
        // equal.
        int grey = photographRed();
        assertEquals(red(grey), green(grey), 8);
        assertEquals(red(grey), blue(grey), 8);

        ((SeekBar) activity.findViewById(R.id.seekBarExposure)).setProgress(50);
        // Exposure progress 50 maps to 1, which roughly doubles each channel.
        assertEquals(2 * red(grey), red(photographRed()), 10);
    }

    @Test
    public void adjusterMapsProgressOntoTheFilterRange() {
        int[] pixel = {0xff204060};
        GPUImageExposureFilter exposure = new GPUImageExposureFilter(1f);
        // Exposure 0 leaves the pixel unchanged. Progress 100 maps to 2, a factor of four: 0x20
        // becomes 0x80, while 0x40 and 0x60 clip at 0xff.
        new FilterAdjuster(exposure).adjust(0);
        exposure.filterFrame(pixel, 1, 1);
        assertEquals(0xff204060, pixel[0]);
        new FilterAdjuster(exposure).adjust(100);
        exposure.filterFrame(pixel, 1, 1);
        assertEquals(0xff80ffff, pixel[0]);

        GPUImageSaturationFilter saturation = new GPUImageSaturationFilter(0f);
        // Pairs of progress and expected result: 50 gives saturation 1 and an unchanged pixel, 0
        // gives grey, and 100 doubles each channel's distance from grey with clipping.
        int[] progressAndResult = {50, 0xffc08040, 0, 0xff898989, 100, 0xfff77700};
        for (int i = 0; i < progressAndResult.length; i += 2) {
            pixel[0] = 0xffc08040;
            new FilterAdjuster(saturation).adjust(progressAndResult[i]);
            saturation.filterFrame(pixel, 1, 1);
            assertEquals(progressAndResult[i + 1], pixel[0]);
        }

        // A gamma filter is neither exposure nor saturation, so adjust must leave it alone without
        // throwing.
        new FilterAdjuster(new GPUImageGammaFilter(1f)).adjust(30);
    }

    @Test
    public void monochromeTintsDarkTowardTheColourAndBrightTowardWhite() {
        // The fourth component is never read, because filterColor only loops over three channels.
        float[] green = {0f, 1f, 0f, 1f};
        int[] pixels = {0xff404040, 0xffc0c0c0};
        // 0x40 has luminance about 0.251, below half, so green becomes 2*0.251*1 = 0.502 (0x80)
        // and red and blue 0. 0xc0 has about 0.753, so red and blue become 1-2*0.247 = 0.506
        // (0x81) and green 1.
        new JUGNDCMP_GPUImageMonochromeFilter(1f, green).filterFrame(pixels, 2, 1);
        assertArrayEquals(new int[]{0xff008000, 0xff81ff81}, pixels);

        int[] half = {0xff404040};
        // Intensity 0.5 moves each channel halfway to the tint: red and blue go from 0x40 to 0x20,
        // and green goes from 0x40 toward 0x80, ending at 0x60.
        new JUGNDCMP_GPUImageMonochromeFilter(0.5f, green).filterFrame(half, 1, 1);
        assertEquals(0xff206020, half[0]);
    }
}
