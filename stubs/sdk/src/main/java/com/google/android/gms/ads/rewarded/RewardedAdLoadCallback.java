/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback: told of the loaded RewardedAd
 * or of the LoadAdError.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
