/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: told of the loaded
 * InterstitialAd or of the LoadAdError.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
