/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAd: load answers through StandInAds on the main
 * looper; show runs, on the main looper in this order, onAdShowedFullScreenContent, the paid event,
 * the reward (1 "reward") and onAdDismissedFullScreenContent. An ad shows once.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class RewardedAd {

    @NonNull
    private final ResponseInfo responseInfo;
    @Nullable
    private FullScreenContentCallback fullScreenContentCallback;
    @Nullable
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd(@NonNull ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId,
                            @NonNull AdRequest adRequest, @NonNull RewardedAdLoadCallback loadCallback) {
        // Context and AdRequest are ignored, unlike in the SDK.
        StandInAds.load(adUnitId, loadCallback, RewardedAd::new);
    }

    @NonNull
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(@Nullable OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void show(@NonNull Activity activity, @NonNull OnUserEarnedRewardListener rewardListener) {
        boolean shownBefore = shown;
        shown = true;
        StandInAds.show(shownBefore, fullScreenContentCallback, onPaidEventListener,
                () -> rewardListener.onUserEarnedReward(new RewardItem(1, "reward")));
    }
}
