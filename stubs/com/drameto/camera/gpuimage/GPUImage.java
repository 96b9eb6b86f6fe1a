// Stand-in for the GPU image-filter library that the app carried in this package: it takes the
// camera's NV21 preview frames on the CPU instead of an OpenGL texture. Not the library's code.
package com.drameto.camera.gpuimage;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.View;

import java.io.IOException;

/** Turns each preview frame upright, runs it through the filter and keeps it for its view. */
public class GPUImage implements Camera.PreviewCallback {
    private final View mView;
    private GPUImageFilter mFilter = new GPUImageFilter();
    private int mRotation;
    private boolean mFlipHorizontal, mFlipVertical, mPaused;
    private Camera.Size mPreviewSize;
    private Bitmap mFrame;

    GPUImage(View view) {
        mView = view;
    }

    /** Like Camera.setDisplayOrientation: the frame is mirrored as asked, then turned clockwise. */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        mRotation = degrees;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        mPreviewSize = camera.getParameters().getPreviewSize();
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    void pause() {
        mPaused = true;
    }

    Bitmap getFrame() {
        return mFrame;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mPaused) return;
        int width = mPreviewSize.width, height = mPreviewSize.height;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128, u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v), g = clamp(luma - 0.344f * u - 0.714f * v), b = clamp(luma + 1.772f * u);
                int column = mFlipHorizontal ? width - 1 - x : x, row = mFlipVertical ? height - 1 - y : y;
                pixels[row * width + column] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        pixels = rotate(pixels, width, height, mRotation);
        if (mRotation % 180 != 0) {
            width = mPreviewSize.height;
            height = mPreviewSize.width;
        }
        mFilter.filterFrame(pixels, width, height);
        mFrame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        mView.invalidate();
    }

    /** Turns a width x height frame clockwise by 0, 90, 180 or 270 degrees. */
    static int[] rotate(int[] pixels, int width, int height, int degrees) {
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target;
                if (degrees == 90) target = x * height + height - 1 - y;
                else if (degrees == 180) target = (height - 1 - y) * width + width - 1 - x;
                else if (degrees == 270) target = (width - 1 - x) * height + y;
                else target = y * width + x;
                turned[target] = pixels[y * width + x];
            }
        }
        return turned;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
