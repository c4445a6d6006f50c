/*
 * Stand-in for the Google Mobile Ads SDK's LoadAdError: the AdError an ad load fails with.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class LoadAdError extends AdError {

    LoadAdError(int code, @NonNull String message) {
        super(code, message);
    }
}
