/*
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: what a shown full-screen ad
 * (rewarded, interstitial, app open) reports. StandInAds.show calls it.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Lacks the SDK's onAdImpression and onAdClicked callbacks.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {}

    public void onAdDismissedFullScreenContent() {}
}
