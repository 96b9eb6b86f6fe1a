package com.drameto.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: Robolectric is the app's host here. Registers a back and a front camera, starts the
 * manifest's launcher activity, hands the camera one preview frame and prints what the screen
 * shows. Run with: mvn -B test -Dtest=Start (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CameraHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        CameraHost.previewFrame(activity, 128, 128, 128, 128);

        System.out.println("Started " + launcher.getName() + " on camera " + ShadowCamera.getLastOpenedCameraId());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + " " + visibility + text
                + (view.isSelected() ? " selected" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
