/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: the (empty) request every load is made with.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {
        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
