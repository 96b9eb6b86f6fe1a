// Stand-in for the GPU image-filter library that the app carried in this package: it filters
// frames on the CPU instead of in OpenGL shaders. Not the library's code.
package com.drameto.camera.gpuimage;

/** One stage of the filter chain: filters one ARGB frame in place. This base leaves it as is. */
public class GPUImageFilter {

    public void filterFrame(int[] pixels, int width, int height) {
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgb[0] = ((p >> 16) & 0xff) / 255f;
            rgb[1] = ((p >> 8) & 0xff) / 255f;
            rgb[2] = (p & 0xff) / 255f;
            filterColor(rgb);
            pixels[i] = (p & 0xff000000) | (channel(rgb[0]) << 16) | (channel(rgb[1]) << 8) | channel(rgb[2]);
        }
    }

    /** Changes one pixel's red, green and blue, each from 0 to 1; the result is clamped. */
    protected void filterColor(float[] rgb) {
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }
}
