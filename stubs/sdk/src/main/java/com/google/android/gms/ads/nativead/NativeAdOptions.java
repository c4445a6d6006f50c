/*
 * Stand-in for the Google Mobile Ads SDK's NativeAdOptions: how native ads are requested (where the
 * AdChoices mark goes). The stand-in keeps it but draws no AdChoices mark.
 */
package com.google.android.gms.ads.nativead;

import androidx.annotation.NonNull;

public final class NativeAdOptions {

    public static final int ADCHOICES_TOP_RIGHT = 1;

    /**
     * Stored but read nowhere; the SDK draws the AdChoices mark where this says.
     */
    private final int adChoicesPlacement;

    private NativeAdOptions(int adChoicesPlacement) {
        this.adChoicesPlacement = adChoicesPlacement;
    }

    public static final class Builder {
        private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

        @NonNull
        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        @NonNull
        public NativeAdOptions build() {
            return new NativeAdOptions(adChoicesPlacement);
        }
    }
}
