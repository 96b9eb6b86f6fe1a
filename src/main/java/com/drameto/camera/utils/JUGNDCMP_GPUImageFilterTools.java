/*
 * Holds a slider helper that turns progress into a parameter for exposure and saturation filters
 * only.
 */
package com.drameto.camera.utils;

import com.drameto.camera.gpuimage.GPUImageExposureFilter;
import com.drameto.camera.gpuimage.GPUImageFilter;
import com.drameto.camera.gpuimage.GPUImageSaturationFilter;

public class JUGNDCMP_GPUImageFilterTools {

    // Maps a slider's progress (0..100) onto the filter's own range.
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        /**
         * Any other filter type is left unchanged and raises no error.
         */
        public void adjust(int percentage) {
            // Exposure: 0 is neutral, up to +2. Saturation: 0 is grey, 50 neutral, 100 doubled.
            if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(range(percentage, 0f, 2f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0f, 2f));
            }
        }

        private float range(int percentage, float start, float end) {
            // A linear map: percentage 25 on a 0..2 range gives 2*25/100+0 = 0.5. Values outside
            // 0..100 are not clamped.
            return (end - start) * percentage / 100f + start;
        }
    }
}
