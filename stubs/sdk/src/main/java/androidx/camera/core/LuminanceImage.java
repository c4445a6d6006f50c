/*
 * Part of the CameraX stand-in, not a CameraX class: the android.media.Image of a StandInCamera
 * frame, in YUV_420_888 with the frame's luminance in the Y plane (planes[0]) and neutral (128)
 * chroma planes.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class LuminanceImage extends Image {

    private final int width;
    private final int height;
    private final long timestamp = System.nanoTime();
    @NonNull
    private final Plane[] planes;

    LuminanceImage(@NonNull byte[] luminance, int width, int height) {
        this.width = width;
        this.height = height;
        int chromaWidth = (width + 1) / 2;
        byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        planes = new Plane[] {
                new BytesPlane(luminance, width),
                new BytesPlane(chroma, chromaWidth),
                new BytesPlane(chroma, chromaWidth),
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @NonNull
    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Does nothing here, unlike android.media.Image, whose accessors throw IllegalStateException
     * once it is closed.
     */
    @Override
    public void close() {
    }

    private static final class BytesPlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        BytesPlane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
