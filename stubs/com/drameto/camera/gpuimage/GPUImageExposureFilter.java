// Stand-in for the GPU image-filter library (see GPUImageFilter): rgb * 2^exposure.
package com.drameto.camera.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float mFactor;

    public GPUImageExposureFilter(float exposure) {
        setExposure(exposure);
    }

    public void setExposure(float exposure) {
        mFactor = (float) Math.pow(2.0, exposure);
    }

    @Override
    protected void filterColor(float[] rgb) {
        for (int i = 0; i < 3; i++) rgb[i] *= mFactor;
    }
}
