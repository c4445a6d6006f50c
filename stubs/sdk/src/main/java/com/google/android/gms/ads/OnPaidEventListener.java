/*
 * Stand-in for the Google Mobile Ads SDK's OnPaidEventListener: told the AdValue an ad earned when
 * it is shown.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public interface OnPaidEventListener {
    void onPaidEvent(@NonNull AdValue adValue);
}
