/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem: what watching a rewarded ad earned, an
 * amount of a reward type.
 */
package com.google.android.gms.ads.rewarded;

import androidx.annotation.NonNull;

/**
 * Here a class; in the SDK, an interface.
 */
public final class RewardItem {

    private final int amount;
    @NonNull
    private final String type;

    RewardItem(int amount, @NonNull String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    @NonNull
    public String getType() {
        return type;
    }
}
