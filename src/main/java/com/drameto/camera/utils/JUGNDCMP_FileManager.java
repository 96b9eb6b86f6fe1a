/*
 * Process-wide singleton holding the app's saved photos and videos in one list, with the latest at
 * index 0. initPhotosPaths rebuilds the list from the Pictures subfolder named after the app.
 * addPhoto and addVideo prepend new captures without touching the disk. Callers get the list
 * object itself, so the gallery and getLastPhotoUri see the same contents and order.
 */
package com.drameto.camera.utils;

import android.net.Uri;
import android.os.Environment;

import com.drameto.camera.JUGNDCMP_NVApplication;
import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// The photos and videos the app saved in Pictures/<app_name>, newest first.
public class JUGNDCMP_FileManager {
    private static JUGNDCMP_FileManager instance;
    private final List<File> files = new ArrayList<>();

    public static JUGNDCMP_FileManager getInstance() {
        if (instance == null) instance = new JUGNDCMP_FileManager();
        return instance;
    }

    public void initPhotosPaths() {
        files.clear();
        // Relies on the application's onCreate having run, because the folder name comes from its
        // static context.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                JUGNDCMP_NVApplication.getContext().getString(R.string.app_name));
        File[] saved = folder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; the list then
        // stays empty.
        if (saved == null) return;
        for (File file : saved) {
            // Only .jpg and .mp4 names are kept, and the check is case-sensitive.
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) files.add(file);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so that larger modification times sort first;
                // Long.compare avoids the overflow that subtracting timestamps could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    public void addPhoto(File file) {
        // Prepending keeps the newest capture at index 0 without sorting again; a file added twice
        // appears twice.
        files.add(0, file);
    }

    public void addVideo(File file) {
        files.add(0, file);
    }

    public Uri getLastPhotoUri() {
        // Null when the list is empty; index 0 may be a video as well as a photo.
        return files.isEmpty() ? null : Uri.fromFile(files.get(0));
    }

    public List<File> getFiles() {
        return files;
    }
}
