// Stand-in for the GPU image-filter library (see GPUImageFilter): from the pixel's luminance
// (saturation 0) to its colour (1) and beyond.
package com.drameto.camera.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float mSaturation;

    public GPUImageSaturationFilter(float saturation) {
        mSaturation = saturation;
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
    }

    @Override
    protected void filterColor(float[] rgb) {
        float luminance = 0.2125f * rgb[0] + 0.7154f * rgb[1] + 0.0721f * rgb[2];
        for (int i = 0; i < 3; i++) rgb[i] = luminance + (rgb[i] - luminance) * mSaturation;
    }
}
