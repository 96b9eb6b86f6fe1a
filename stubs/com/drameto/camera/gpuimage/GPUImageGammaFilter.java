// Stand-in for the GPU image-filter library (see GPUImageFilter): rgb ^ gamma.
package com.drameto.camera.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
    private final float mGamma;

    public GPUImageGammaFilter(float gamma) {
        mGamma = gamma;
    }

    @Override
    protected void filterColor(float[] rgb) {
        for (int i = 0; i < 3; i++) rgb[i] = (float) Math.pow(rgb[i], mGamma);
    }
}
