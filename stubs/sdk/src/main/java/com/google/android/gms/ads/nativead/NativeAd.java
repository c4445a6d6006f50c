/*
 * Stand-in for the Google Mobile Ads SDK's NativeAd: the assets of one native ad (headline, body,
 * call to action, advertiser, icon, star rating) that the app lays out in a NativeAdView. The
 * stand-in's ad always carries the same test assets; its icon doubles as the media content.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NativeAd {

    /** Told of each native ad an AdLoader loads. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@NonNull NativeAd nativeAd);
    }

    /** An image asset. */
    public abstract static class Image {
        @Nullable
        public abstract Drawable getDrawable();
    }

    @NonNull
    private final Image icon = new Image() {
        // A plain color, not the served ad's icon image.
        private final Drawable drawable = new ColorDrawable(0xFF1E88E5);

        @Nullable
        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    };
    private boolean destroyed;

    /** Made by the AdLoader stand-in. */
    public NativeAd() {
    }

    /**
     * This and the getters below give fixed test assets for every ad; the SDK returns the served
     * ad's.
     */
    @Nullable
    public String getHeadline() {
        return "Test native ad";
    }

    @Nullable
    public String getBody() {
        return "A native ad served by the ads stand-in.";
    }

    @Nullable
    public String getCallToAction() {
        return "Open";
    }

    @Nullable
    public String getAdvertiser() {
        return "Test advertiser";
    }

    @Nullable
    public Image getIcon() {
        return destroyed ? null : icon;
    }

    @Nullable
    public Double getStarRating() {
        return 4.5;
    }

    /** Releases the ad: its image assets are gone afterwards. */
    public void destroy() {
        destroyed = true;
    }
}
