/*
 * Stand-in for the Google Mobile Ads SDK's AdError: why an ad failed to show (or, as LoadAdError,
 * to load), as a code and a message.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Has no domain or cause here, unlike the SDK's AdError.
 */
public class AdError {

    private final int code;
    @NonNull
    private final String message;

    AdError(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
