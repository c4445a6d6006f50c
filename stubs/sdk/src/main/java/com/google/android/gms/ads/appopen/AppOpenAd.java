/*
 * Stand-in for the Google Mobile Ads SDK's AppOpenAd: load answers through StandInAds on the main
 * looper; show runs onAdShowedFullScreenContent then onAdDismissedFullScreenContent on the main
 * looper. An ad shows once.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.StandInAds;

public final class AppOpenAd {

    /** Told of the loaded AppOpenAd or of the LoadAdError. */
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    @Nullable
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId,
                            @NonNull AdRequest adRequest, @NonNull AppOpenAdLoadCallback loadCallback) {
        // Context and AdRequest are ignored, unlike the SDK, which sends the request with the
        // load.
        StandInAds.load(adUnitId, loadCallback, info -> new AppOpenAd());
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
        // Never a paid event here; the SDK AppOpenAd can report one.
        StandInAds.show(shownBefore, fullScreenContentCallback, null, null);
    }
}
