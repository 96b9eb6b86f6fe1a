// Stand-in for the GPU image-filter library that the app carried in this package: a plain View
// that draws the last filtered frame, in place of an OpenGL surface. Not the library's code.
package com.drameto.camera.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the latest frame from its GPUImage, stretched to the view's size. saveToPictures writes
 * that frame, turned clockwise, as a quality-90 JPEG and calls the listener only once the file is
 * written; if there is no frame yet, or the write fails, the listener is never called.
 */
public class GPUImageView extends View {
    private final GPUImage mGPUImage = new GPUImage(this);

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public void onPause() {
        mGPUImage.pause();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mGPUImage.getFrame();
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    /** Saves the last filtered frame, turned clockwise by degree, as Pictures/folderName/fileName. */
    public void saveToPictures(String folderName, String fileName, int degree, OnPictureSavedListener listener) {
        Bitmap frame = mGPUImage.getFrame();
        if (frame == null) return;
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = GPUImage.rotate(pixels, width, height, degree);
        Bitmap picture = degree % 180 == 0
                ? Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(pixels, height, width, Bitmap.Config.ARGB_8888);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        listener.onPictureSaved(file);
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
