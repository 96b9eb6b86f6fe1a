// Stand-in for the GPU image-filter library (see GPUImageFilter): rgb * 2^exposure.
package com.drameto.camera.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float mExposure;

    public GPUImageExposureFilter(float exposure) {
        mExposure = exposure;
    }

    public void setExposure(float exposure) {
        mExposure = exposure;
    }

    @Override
    protected void filterColor(float[] rgb) {
        float factor = (float) Math.pow(2.0, mExposure);
        for (int i = 0; i < 3; i++) rgb[i] *= factor;
    }
}
