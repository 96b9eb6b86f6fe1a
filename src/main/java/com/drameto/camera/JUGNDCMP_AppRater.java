/*
 * Keeps a capture count and a stop flag in a private preferences store, and builds a three-button
 * rating dialog from them. The count is saved before the threshold test, so it goes on rising past
 * five while the prompt keeps showing. The button listeners close over the same preferences object
 * and write their answer back into it. Rate and No thanks set the flag; Later only resets the
 * count.
 */
package com.drameto.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

public class JUGNDCMP_AppRater {
    /**
     * Name of the preferences store; it is opened with mode 0, the private mode.
     */
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_CAPTURES = "captures";
    private static final String KEY_DONT_SHOW = "dontshowagain";
    private static final int CAPTURES_UNTIL_PROMPT = 5;

    // Called after each photo and video. From the fifth one on, the dialog is shown every time
    // until the user rates or declines; Later starts the count again.
    public static void checkAndShowRateDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        // Once the flag is set, nothing else runs, and the count is no longer incremented either.
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;

        // A missing count reads as 0, so the first capture stores 1 and the fifth stores 5, the
        // first value that is not below the threshold.
        int captures = prefs.getInt(KEY_CAPTURES, 0) + 1;
        // apply() updates the in-memory value at once and writes to disk later, so the next call
        // already sees the new count.
        prefs.edit().putInt(KEY_CAPTURES, captures).apply();
        if (captures < CAPTURES_UNTIL_PROMPT) return;

        new AlertDialog.Builder(activity)
                .setTitle("Rate " + activity.getString(R.string.app_name))
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing for this app's own package id through a market:
                        // URI.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting to 0 instead of setting the flag means four more captures pass
                        // silently and the fifth prompts again.
                        prefs.edit().putInt(KEY_CAPTURES, 0).apply();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
