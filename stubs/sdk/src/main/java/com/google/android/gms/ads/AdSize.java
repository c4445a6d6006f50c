/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: a banner's size in dp.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class AdSize {

    @NonNull
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Package-private here, whereas the SDK's getWidth and getHeight are public.
     */
    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
