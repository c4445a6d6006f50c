/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: load answers through StandInAds on the
 * main looper; show runs onAdShowedFullScreenContent then onAdDismissedFullScreenContent on the
 * main looper. An ad shows once.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.StandInAds;

public final class InterstitialAd {

    @Nullable
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId,
                            @NonNull AdRequest adRequest, @NonNull InterstitialAdLoadCallback loadCallback) {
        // Context and AdRequest are ignored; the SDK sends the request with the load.
        StandInAds.load(adUnitId, loadCallback, info -> new InterstitialAd());
    }

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(@NonNull Activity activity) {
        boolean shownBefore = shown;
        shown = true;
        // No paid event; the SDK InterstitialAd can report one.
        StandInAds.show(shownBefore, fullScreenContentCallback, null, null);
    }
}
