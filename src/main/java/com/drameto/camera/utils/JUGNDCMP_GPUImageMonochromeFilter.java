package com.drameto.camera.utils;

import com.drameto.camera.gpuimage.GPUImageFilter;

public class JUGNDCMP_GPUImageMonochromeFilter extends GPUImageFilter {
    private final float intensity;
    private final float[] color;

    public JUGNDCMP_GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }

    // The pixel's luminance tinted with the colour: the dark half scaled toward the colour, the
    // bright half toward white; then mixed with the original pixel by intensity.
    @Override
    protected void filterColor(float[] rgb) {
        float luminance = 0.2125f * rgb[0] + 0.7154f * rgb[1] + 0.0721f * rgb[2];
        for (int i = 0; i < 3; i++) {
            float tinted = luminance < 0.5f
                    ? 2f * luminance * color[i]
                    : 1f - 2f * (1f - luminance) * (1f - color[i]);
            rgb[i] += (tinted - rgb[i]) * intensity;
        }
    }
}
