/*
 * These tests drive the camera app under Robolectric with the CameraHost helpers: they press the
 * capture and gallery buttons, feed preview frames and then check the activities started, the
 * files saved and the dialogs shown. The gallery tests build the gallery activity from the intent
 * the main activity starts and read its grid. The rater tests count captures, or direct calls to
 * JUGNDCMP_AppRater.checkAndShowRateDialog. "No new prompt" is checked by identity: the latest
 * dialog must still be the same object.
 */
package com.drameto.camera;

import static com.drameto.camera.CameraHost.addCamera;
import static com.drameto.camera.CameraHost.lastSaved;
import static com.drameto.camera.CameraHost.launch;
import static com.drameto.camera.CameraHost.press;
import static com.drameto.camera.CameraHost.previewFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.drameto.camera.activity.JUGNDCMP_GalleryActivity;
import com.drameto.camera.utils.JUGNDCMP_FileManager;
import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryAndRaterTest {

    /**
     * Runs before every test, including the rater test that never opens the main activity.
     */
    @Before
    public void addBackCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Robolectric records started activities but does not launch them, so this builds the gallery
     * itself from the same intent. getNextStartedActivity consumes that intent, so each call needs
     * its own press.
     */
    private static GridView openGallery(JUGNDCMP_MainActivity activity) {
        press(activity, R.id.imgGallery);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(JUGNDCMP_GalleryActivity.class.getName(), intent.getComponent().getClassName());
        return (GridView) Robolectric.buildActivity(JUGNDCMP_GalleryActivity.class, intent).setup().get()
                .findViewById(R.id.gridGallery);
    }

    /**
     * The position doubles as the item id. The intent is read from the grid's context, which is
     * the gallery activity it was inflated in.
     */
    private static Intent tap(GridView grid, int position) {
        grid.performItemClick(null, position, position);
        return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button clicks reach the dialog's handler as a posted message, so the looper must be
        // idled before the effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryShowsSavedPhotosNewestFirstAndOpensTheTappedOne() throws Exception {
        JUGNDCMP_MainActivity activity = launch();
        assertEquals(0, openGallery(activity).getCount());

        // Without a delivered frame a capture has nothing to save, so this comes before the
        // presses.
        previewFrame(activity, 128, 128, 128, 128);
        press(activity, R.id.btnCapture);
        File first = lastSaved();
        // Makes the second file strictly newer, so the newest-first order cannot tie.
        Thread.sleep(5);
        press(activity, R.id.btnCapture);
        File second = lastSaved();

        GridView grid = openGallery(activity);
        assertEquals(2, grid.getCount());
        assertEquals(second, grid.getItemAtPosition(0));
        assertEquals(first, grid.getItemAtPosition(1));
        // Position 0 is the newest file, here the second capture.
        Intent view = tap(grid, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(second), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void fileListKeepsPhotosAndVideosOnlyNewestFirst() throws Exception {
        // Files are created directly in the folder the app lists, so the filtering and ordering
        // can be tested without captures.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Night Camera");
        folder.mkdirs();
        File photo = new File(folder, "1.jpg"), video = new File(folder, "VID_1.mp4"), note = new File(folder, "a.txt");
        for (File file : new File[]{photo, note, video}) {
            assertTrue(file.createNewFile());
        }
        // The video (2,000,000 ms) is newer than the photo (1,000,000 ms). The text file keeps its
        // current, larger timestamp, so if it were kept it would sort first: its absence shows the
        // filter is by type.
        photo.setLastModified(1000000);
        video.setLastModified(2000000);

        GridView grid = openGallery(launch());
        // Expected [video, photo]. getLastPhotoUri gives the newest entry even when that entry is
        // a video.
        assertEquals(Arrays.asList(video, photo), JUGNDCMP_FileManager.getInstance().getFiles());
        assertEquals(Uri.fromFile(video), JUGNDCMP_FileManager.getInstance().getLastPhotoUri());
        assertEquals("video/*", tap(grid, 0).getType());
    }

    @Test
    public void ratePromptComesAtTheFifthCaptureAndNeverAfterRating() {
        JUGNDCMP_MainActivity activity = launch();
        previewFrame(activity, 128, 128, 128, 128);
        // Four captures leave no dialog at all.
        for (int i = 0; i < 4; i++) {
            press(activity, R.id.btnCapture);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        press(activity, R.id.btnCapture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // "Rate" opens the store listing for the app's package.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.jugndcmp.nightselfiecamera4kzoomcamera"), store.getData());

        // After rating, a sixth capture shows no new dialog.
        press(activity, R.id.btnCapture);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterAsksAgainAfterFiveMoreAndNoThanksNever() {
        // A bare Activity is enough for the rater, so its count is driven without the camera.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            JUGNDCMP_AppRater.checkAndShowRateDialog(activity);
        }
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // "Later" restarts the count: four more calls show nothing, and the fifth shows a new
        // dialog.
        click(first, AlertDialog.BUTTON_NEUTRAL);
        for (int i = 0; i < 4; i++) {
            JUGNDCMP_AppRater.checkAndShowRateDialog(activity);
        }
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        JUGNDCMP_AppRater.checkAndShowRateDialog(activity);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        // "No thanks" stops the prompt: five more calls leave the same dialog as the latest.
        click(second, AlertDialog.BUTTON_NEGATIVE);
        for (int i = 0; i < 5; i++) {
            JUGNDCMP_AppRater.checkAndShowRateDialog(activity);
        }
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }
}
