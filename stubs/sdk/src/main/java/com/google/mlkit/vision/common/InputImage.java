/*
 * Stand-in for ML Kit's InputImage: the image a detector reads, here made from a camera frame's
 * android.media.Image. The rotation is not kept: the stand-in scanner reads QR codes in any
 * orientation.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import androidx.annotation.NonNull;

public final class InputImage {

    @NonNull
    private final Image mediaImage;

    private InputImage(@NonNull Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    @NonNull
    public Image getMediaImage() {
        return mediaImage;
    }
}
