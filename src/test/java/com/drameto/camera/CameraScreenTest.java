/*
 * Robolectric tests that drive the main camera screen through its buttons, touches and lifecycle,
 * with cameras and encoders registered through CameraHost. Before each test a back camera is added
 * at id 0, and its parameters are kept so that flash, focus and zoom can be checked after the
 * activity acts. Tests that save files first hand in a preview frame by hand. Some private
 * activity fields are read or written by name through ReflectionHelpers, so renaming those fields
 * breaks these tests.
 */
package com.drameto.camera;

import static com.drameto.camera.CameraHost.addCamera;
import static com.drameto.camera.CameraHost.launch;
import static com.drameto.camera.CameraHost.openedCamera;
import static com.drameto.camera.CameraHost.press;
import static com.drameto.camera.CameraHost.previewFrame;
import static com.drameto.camera.CameraHost.waitAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drameto.camera.gpuimage.GPUImageView;
import com.drameto.camera.utils.JUGNDCMP_CameraHelper;
import com.drameto.camera.utils.JUGNDCMP_FileManager;
import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * Facing constant used when a second camera is registered at id 1.
     */
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Parameters of the back camera from addBackCamera; flash, focus and zoom assertions read
     * them.
     */
    private Camera.Parameters back;

    @Before
    public void addBackCamera() {
        // Runs before every test, so every launch has at least a back camera at id 0.
        back = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static void setHasFlash() {
        // Flash support is reported through the package manager's feature list, and it is set
        // before launching in the tests that need it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static int visibility(JUGNDCMP_MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(JUGNDCMP_MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View preview(JUGNDCMP_MainActivity activity) {
        // The preview is taken as the first child of the root layout; another test checks that it
        // is a GPUImageView.
        return ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
    }

    /** A touch with one pointer per (x, y) pair. */
    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x,y pairs, so four values give two pointers with ids 0 and 1, and an
        // odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times 0, no meta or button state, precision 1 on both axes, and no
        // device, edge, source or flags.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void opensBackCameraWithZoomRangeAndSwitchOnlyWithTwoCameras() {
        // With only the plain back camera and no zoom values set, the zoom bar and the switch
        // button stay hidden.
        JUGNDCMP_MainActivity oneCamera = launch();
        assertTrue(shadowOf(openedCamera(oneCamera)).isPreviewing());
        assertEquals(View.GONE, visibility(oneCamera, R.id.layZoom));
        assertEquals(View.GONE, visibility(oneCamera, R.id.btnSwitchCamera));

        // Adds a front camera at id 1 and registers id 0 again with zoom support and a max-zoom of
        // 4.
        addCamera(1, FRONT);
        CameraHost.addZoomingBackCamera();
        JUGNDCMP_MainActivity twoCameras = launch();
        // The back camera at id 0 is the one opened, even when a front camera exists.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, visibility(twoCameras, R.id.layZoom));
        // The zoom bar's maximum equals the camera's max-zoom of 4.
        assertEquals(4, ((SeekBar) twoCameras.findViewById(R.id.seekBarZoom)).getMax());
        assertEquals(View.VISIBLE, visibility(twoCameras, R.id.btnSwitchCamera));
    }

    @Test
    public void pauseReleasesCameraAndViewAndResumeRebuildsThem() {
        // Flash support lets the flash press turn the torch on, which gives pause something to
        // turn off.
        setHasFlash();
        ActivityController<JUGNDCMP_MainActivity> controller =
                Robolectric.buildActivity(JUGNDCMP_MainActivity.class).setup();
        JUGNDCMP_MainActivity activity = controller.get();
        Camera first = openedCamera(activity);
        View firstView = preview(activity);
        press(activity, R.id.btnFlash);

        // Pausing must turn the torch off, release the camera and detach the preview view.
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        assertTrue(shadowOf(first).isReleased());
        assertNull(firstView.getParent());

        // Resume opens a new camera object and a new GPUImageView instead of reusing the old ones.
        controller.resume();
        assertNotSame(first, openedCamera(activity));
        assertFalse(shadowOf(openedCamera(activity)).isReleased());
        assertTrue(preview(activity) instanceof GPUImageView);
        assertNotSame(firstView, preview(activity));
    }

    @Test
    public void selfTimerCountsDownEachChoiceAndAPressCapturesAtOnce() throws Exception {
        JUGNDCMP_MainActivity activity = launch();
        // A mid-grey frame gives the captures something to save.
        previewFrame(activity, 128, 128, 128, 128);
        press(activity, R.id.btnTimer);
        ViewGroup layTimer = (ViewGroup) activity.findViewById(R.id.layTimer);
        assertEquals(View.VISIBLE, layTimer.getVisibility());

        // Timer choices in the order of layTimer's children, where 0 means no countdown.
        int[] seconds = {0, 3, 10, 15, 20, 25, 30};
        for (int i = 0; i < seconds.length; i++) {
            // For a non-zero choice the first press starts a countdown showing the full time, such
            // as 00:10, and a second press captures at once.
            layTimer.getChildAt(i).performClick();
            press(activity, R.id.btnCapture);
            if (seconds[i] > 0) {
                assertEquals(String.format("00:%02d", seconds[i]), text(activity, R.id.txtTimer));
                press(activity, R.id.btnCapture);
            }
            assertEquals(View.GONE, visibility(activity, R.id.txtTimer));
            // Each pass saves exactly one file, so after pass i there are i + 1 files.
            assertEquals(i + 1, JUGNDCMP_FileManager.getInstance().getFiles().size());
        }

        // Choosing 3 s and waiting in real time: after 1.5 s one tick has passed and 00:02 shows;
        // after 4.5 s in all the timer has fired and the eighth file exists.
        layTimer.getChildAt(1).performClick();
        press(activity, R.id.btnCapture);
        waitAndIdle(1500);
        assertEquals("00:02", text(activity, R.id.txtTimer));
        waitAndIdle(3000);
        assertEquals(View.GONE, visibility(activity, R.id.txtTimer));
        assertEquals(8, JUGNDCMP_FileManager.getInstance().getFiles().size());
    }

    @Test
    public void modeButtonSwitchesBetweenPhotoAndVideo() {
        JUGNDCMP_MainActivity activity = launch();
        // Video mode shows the record button and hides capture with INVISIBLE, so its layout space
        // is kept. It also shows the duration and switches focus to continuous video.
        press(activity, R.id.btnChangeCameraType);
        assertTrue(activity.findViewById(R.id.btnChangeCameraType).isSelected());
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnRecord));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.btnCapture));
        assertEquals(View.VISIBLE, visibility(activity, R.id.txtDuration));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, back.getFocusMode());

        // Pressing again restores photo mode and continuous-picture focus.
        press(activity, R.id.btnChangeCameraType);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.btnRecord));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnCapture));
        assertEquals(View.GONE, visibility(activity, R.id.txtDuration));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getFocusMode());
    }

    @Test
    public void recordsVideoWithRunningCounterAndControlsDisabled() throws Exception {
        // Registers a pass-through H.264 encoder before the activity is launched.
        CameraHost.addVideoEncoder();
        JUGNDCMP_MainActivity activity = launch();
        // Controls that must be disabled during recording and enabled again afterwards.
        int[] others = {R.id.imgGallery, R.id.btnColorCamera, R.id.btnGreen, R.id.btnSwitchCamera,
                R.id.btnChangeCameraType};
        press(activity, R.id.btnChangeCameraType);
        press(activity, R.id.btnRecord);
        // A frame handed in after recording starts; the saved video checked at the end must not be
        // empty.
        previewFrame(activity, 128, 128, 128, 128);
        for (int id : others) assertFalse(activity.findViewById(id).isEnabled());
        assertEquals(View.GONE, visibility(activity, R.id.btnRefresh));

        // After 1.5 s of real time one tick has run, so the counter reads 00:01 and the recording
        // indicator shows.
        waitAndIdle(1500);
        assertEquals("00:01", text(activity, R.id.txtDuration));
        assertEquals(View.VISIBLE, visibility(activity, R.id.imgAnim));
        // Sets the elapsed seconds directly: 3724 plus one tick is 3725 s, which is 1 h 2 min 5 s
        // and shows as 01:02:05. On this tick the indicator is hidden again.
        ReflectionHelpers.setField(activity, "duration", 3724L);
        waitAndIdle(1000);
        assertEquals("01:02:05", text(activity, R.id.txtDuration));
        assertEquals(View.GONE, visibility(activity, R.id.imgAnim));

        press(activity, R.id.btnRecord);
        File video = CameraHost.lastSaved();
        // The name is VID_ followed by eight digits, an underscore and six digits, and the file
        // sits in the folder named after the app.
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(activity.getString(R.string.app_name), video.getParentFile().getName());
        assertTrue(video.length() > 0);
        for (int id : others) assertTrue(activity.findViewById(id).isEnabled());
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnRefresh));
    }

    @Test
    public void pauseWhileRecordingSavesTheVideoAndResumeRecordsAgain() {
        CameraHost.addVideoEncoder();
        ActivityController<JUGNDCMP_MainActivity> controller =
                Robolectric.buildActivity(JUGNDCMP_MainActivity.class).setup();
        JUGNDCMP_MainActivity activity = controller.get();
        press(activity, R.id.btnChangeCameraType);
        press(activity, R.id.btnRecord);
        previewFrame(activity, 128, 128, 128, 128);

        // Pausing mid-recording must finish and register the video and enable the controls again.
        controller.pause();
        assertTrue(CameraHost.lastSaved().getName().endsWith(".mp4"));
        assertTrue(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
        controller.resume();
        // After resume a new recording can start, and starting it hides the refresh button again.
        press(activity, R.id.btnRecord);
        assertEquals(View.GONE, visibility(activity, R.id.btnRefresh));
    }

    @Test
    public void aCameraThatWillNotOpenLeavesTheScreenUpAndRecordsNothing() {
        // The activity is only created at this point, so the camera helper can be swapped before
        // start and resume try to open a camera.
        ActivityController<JUGNDCMP_MainActivity> controller =
                Robolectric.buildActivity(JUGNDCMP_MainActivity.class).create();
        JUGNDCMP_MainActivity busy = controller.get();
        // A helper whose openCamera always throws, as when the camera service cannot be reached.
        ReflectionHelpers.setField(busy, "mCameraHelper", new JUGNDCMP_CameraHelper(busy) {
            @Override
            public Camera openCamera(int id) {
                throw new RuntimeException("Fail to connect to camera service");
            }
        });
        // The screen must come up with no camera open; capture, mode and record presses must then
        // pass without error, and refresh stays visible.
        controller.start().resume().visible();
        assertNull(openedCamera(busy));
        press(busy, R.id.btnCapture);
        press(busy, R.id.btnChangeCameraType);
        press(busy, R.id.btnRecord);
        assertEquals(View.VISIBLE, visibility(busy, R.id.btnRefresh));
    }

    @Test
    public void flashTogglesTorchOrSaysTheDeviceHasNone() {
        // Without the flash feature, a press only shows a toast.
        press(launch(), R.id.btnFlash);
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        setHasFlash();
        JUGNDCMP_MainActivity activity = launch();
        press(activity, R.id.btnFlash);
        // With flash support, each press toggles the back camera between torch and off, and the
        // button's selected state follows.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        assertTrue(activity.findViewById(R.id.btnFlash).isSelected());
        press(activity, R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        assertFalse(activity.findViewById(R.id.btnFlash).isSelected());
    }

    @Test
    public void switchesToMirroredFrontCameraButNotDuringCountdown() {
        addCamera(1, FRONT);
        setHasFlash();
        JUGNDCMP_MainActivity activity = launch();
        ViewGroup layTimer = (ViewGroup) activity.findViewById(R.id.layTimer);
        // The 3 s timer is chosen and capture pressed, so a countdown is running; the switch press
        // during it is ignored and camera 0 stays open.
        layTimer.getChildAt(1).performClick();
        press(activity, R.id.btnCapture);
        press(activity, R.id.btnSwitchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The frame is white on the left half and black on the right; pixel (2, 4) lies in the
        // left half of the 16x8 frame, so the unmirrored back-camera photo is bright there.
        previewFrame(activity, 255, 0, 128, 128);
        press(activity, R.id.btnCapture);
        assertTrue((CameraHost.lastPhotoPixel(2, 4) & 0xff) > 200);
        // Sets the timer back to none before switching cameras.
        layTimer.getChildAt(0).performClick();

        press(activity, R.id.btnFlash);
        // Switching to the front camera turns the torch off and clears the flash button.
        press(activity, R.id.btnSwitchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        assertFalse(activity.findViewById(R.id.btnFlash).isSelected());
        previewFrame(activity, 255, 0, 128, 128);
        press(activity, R.id.btnCapture);
        // The front camera's photo is mirrored, so the same pixel now falls on the black half.
        assertTrue((CameraHost.lastPhotoPixel(2, 4) & 0xff) < 50);
    }

    @Test
    public void tapFocusesAndShowsResultForASecond() {
        JUGNDCMP_MainActivity activity = launch();
        ImageView imgFocus = (ImageView) activity.findViewById(R.id.imgFocus);
        Camera camera = openedCamera(activity);
        for (boolean success : new boolean[]{true, false}) {
            // A touch that moves 3 px between down and up still counts as a tap; the focus marker
            // is centred on the up position, x 103.
            preview(activity).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
            preview(activity).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 103, 201));
            assertEquals(View.VISIBLE, imgFocus.getVisibility());
            assertEquals(103 - imgFocus.getWidth() / 2, imgFocus.getX(), 0.5f);
            assertEquals(R.drawable.focus, shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());

            // Completing autofocus swaps the marker to the success or failure drawable and
            // restores continuous-picture focus.
            shadowOf(camera).invokeAutoFocusCallback(success, camera);
            assertEquals(success ? R.drawable.focus_succeed : R.drawable.focus_failed,
                    shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
            assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getFocusMode());
            // One second later the marker is hidden, ready for the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, imgFocus.getVisibility());
        }
    }

    @Test
    public void pinchZoomsInAndOutWithoutFocusing() {
        CameraHost.addZoomingBackCamera();
        JUGNDCMP_MainActivity activity = launch();
        View preview = preview(activity);
        // A second pointer going down: pointer index 1 is shifted into the pointer-index bits of
        // the action.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        preview.dispatchTouchEvent(touch(secondDown, 100, 200, 100, 300));
        // Spreading the fingers from 100 to 200 px apart moves zoom to index 1, whose ratio of 150
        // shows as x 1.5.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150, 100, 350));
        assertEquals(1, back.getZoom());
        assertEquals("x 1.5", text(activity, R.id.txtZoom));

        // Bringing them back to 100 px apart returns zoom to index 0, shown as x 1.0.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 100, 300));
        assertEquals(0, back.getZoom());
        assertEquals("x 1.0", text(activity, R.id.txtZoom));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
        // The two-finger gesture must not trigger tap focus.
        assertFalse(shadowOf(openedCamera(activity)).hasRequestedAutoFocus());
    }

    @Test
    public void refreshReopensCameraAndResetsSliders() {
        JUGNDCMP_MainActivity activity = launch();
        Camera first = openedCamera(activity);
        SeekBar exposure = (SeekBar) activity.findViewById(R.id.seekBarExposure);
        SeekBar color = (SeekBar) activity.findViewById(R.id.seekBarColor);
        // Moves both sliders away from their defaults so the reset can be seen.
        exposure.setProgress(30);
        color.setProgress(80);

        // Refresh releases and reopens the camera, then puts exposure back to 0 and colour to 50,
        // which maps to the neutral saturation 1.
        press(activity, R.id.btnRefresh);
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, openedCamera(activity));
        assertEquals(0, exposure.getProgress());
        assertEquals(50, color.getProgress());
    }

    @Test
    public void orientationSectorsGiveTheSavedRotation() {
        JUGNDCMP_MainActivity activity = launch();
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        // Pairs of sensor angle and expected saved rotation. Each 90-degree sector is centred on a
        // right angle, so 44 gives 0, 45 gives 90 and 315 wraps to 0. ORIENTATION_UNKNOWN, checked
        // right after 315, leaves 0.
        int[][] angleToDegree = {{0, 0}, {44, 0}, {45, 90}, {134, 90}, {135, 180}, {224, 180},
                {225, 270}, {314, 270}, {315, 0}, {OrientationEventListener.ORIENTATION_UNKNOWN, 0}};
        for (int[] pair : angleToDegree) {
            listener.onOrientationChanged(pair[0]);
            assertEquals(pair[1], (int) ReflectionHelpers.getField(activity, "screenDegree"));
        }
    }
}
