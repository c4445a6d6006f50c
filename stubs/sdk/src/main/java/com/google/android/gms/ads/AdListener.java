/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: told whether a banner (AdView) or a native
 * ad (AdLoader) loaded.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Lacks the SDK's onAdClicked, onAdImpression, onAdOpened and onAdClosed callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {}
}
