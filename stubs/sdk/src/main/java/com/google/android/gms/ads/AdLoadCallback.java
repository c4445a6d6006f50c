/*
 * Stand-in for the Google Mobile Ads SDK's AdLoadCallback: the base of the full-screen formats'
 * load callbacks, told of the loaded ad or of the LoadAdError.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(@NonNull AdT ad) {}

    public void onAdFailedToLoad(@NonNull LoadAdError error) {}
}
