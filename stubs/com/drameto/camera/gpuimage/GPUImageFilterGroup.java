// Stand-in for the GPU image-filter library (see GPUImageFilter): runs its filters in order.
package com.drameto.camera.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters;
    }

    @Override
    public void filterFrame(int[] pixels, int width, int height) {
        for (GPUImageFilter filter : mFilters) {
            filter.filterFrame(pixels, width, height);
        }
    }
}
