/*
 * Stand-in for the Google Mobile Ads SDK's AdLoader, for native ads: loadAd answers through
 * StandInAds on the main looper, with a NativeAd for the OnNativeAdLoadedListener or a LoadAdError
 * for the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {

    @NonNull
    private final String adUnitId;
    @Nullable
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    @Nullable
    private final AdListener adListener;

    private AdLoader(@NonNull String adUnitId, @Nullable NativeAd.OnNativeAdLoadedListener nativeAdListener,
                     @Nullable AdListener adListener) {
        this.adUnitId = adUnitId;
        this.nativeAdListener = nativeAdListener;
        this.adListener = adListener;
    }

    public void loadAd(@NonNull AdRequest adRequest) {
        StandInAds.load(adUnitId, info -> {
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(new NativeAd());
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    public static final class Builder {
        @NonNull
        private final String adUnitId;
        @Nullable
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        @Nullable
        private AdListener adListener;

        public Builder(@NonNull Context context, @NonNull String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @NonNull
        public Builder forNativeAd(@NonNull NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        @NonNull
        public Builder withAdListener(@NonNull AdListener listener) {
            adListener = listener;
            return this;
        }

        @NonNull
        public Builder withNativeAdOptions(@NonNull NativeAdOptions options) {
            // The options are ignored here, unlike the SDK, which applies them to the loaded
            // native ad.
            return this;
        }

        @NonNull
        public AdLoader build() {
            return new AdLoader(adUnitId, nativeAdListener, adListener);
        }
    }
}
