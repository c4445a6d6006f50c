/*
 * Stand-in for CameraX's ImageProxy: one camera frame handed to an ImageAnalysis.Analyzer. Closing
 * it (once; later closes do nothing) lets the next frame come.
 */
package androidx.camera.core;

import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageProxy implements AutoCloseable {

    @NonNull
    private final Image image;
    @NonNull
    private final ImageInfo imageInfo;
    @NonNull
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    ImageProxy(@NonNull Image image, @NonNull ImageInfo imageInfo, @NonNull Runnable onClose) {
        this.image = image;
        this.imageInfo = imageInfo;
        this.onClose = onClose;
    }

    @Nullable
    public Image getImage() {
        return image;
    }

    @NonNull
    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public void close() {
        // Only the first close runs onClose, and it never closes the Image, unlike CameraX, which
        // closes the underlying image.
        if (closed.compareAndSet(false, true)) onClose.run();
    }
}
