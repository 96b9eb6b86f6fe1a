// Stand-in for the GPU image-filter library that the app carried in this package: the last stage
// of a filter chain, which encodes the frames it sees with Android's MediaCodec and MediaMuxer
// instead of from an OpenGL surface. Not the library's code.
package com.drameto.camera.gpuimage;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes each frame it is handed as H.264 into an MP4 file. startRecording opens the encoder and
 * muxer, each filterFrame converts the frame to NV12 at the recording's size, queues it and drains
 * the finished samples, and stopRecording sends end of stream and releases both. The pixels are
 * left unchanged, so it can sit last in a filter chain.
 */
public class GPUImageMovieWriter extends GPUImageFilter {
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private int mTrack;
    private int mWidth, mHeight;
    private long mStartNanos;

    public void startRecording(String path, int width, int height, int degree) {
        mWidth = width;
        mHeight = height;
        mTrack = -1;
        mStartNanos = System.nanoTime();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * width * height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mMuxer.setOrientationHint(degree);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void filterFrame(int[] pixels, int width, int height) {
        if (mEncoder == null) return;
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            input.put(toNV12(pixels, width, height));
            mEncoder.queueInputBuffer(index, 0, input.position(), presentationTimeUs(), 0);
        }
        drain(false);
    }

    public void stopRecording() {
        if (mEncoder == null) return;
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            mEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        if (mTrack >= 0) mMuxer.stop();
        mMuxer.release();
        mMuxer = null;
    }

    /** Hands the encoded samples to the muxer; at the end of the stream, until the last one. */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                if (mTrack >= 0 && mInfo.size > 0 && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    mMuxer.writeSampleData(mTrack, mEncoder.getOutputBuffer(index), mInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                return;
            }
        }
    }

    private long presentationTimeUs() {
        return (System.nanoTime() - mStartNanos) / 1000;
    }

    /** The frame scaled to the recording's size, as NV12 (Y plane, then interleaved U and V). */
    private byte[] toNV12(int[] pixels, int width, int height) {
        byte[] yuv = new byte[mWidth * mHeight * 3 / 2];
        int chroma = mWidth * mHeight;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int p = pixels[y * height / mHeight * width + x * width / mWidth];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                yuv[y * mWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[chroma++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[chroma++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
