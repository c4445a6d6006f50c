/*
 * Stand-in for the Google Mobile Ads SDK's AdValue: the revenue a paid event carries, in micros of
 * a currency, with how precise it is.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class AdValue {

    /**
     * There is no PRECISION_UNKNOWN (0) here, which the SDK's AdValue also defines.
     */
    public static final int PRECISION_ESTIMATED = 1;
    public static final int PRECISION_PUBLISHER_PROVIDED = 2;
    public static final int PRECISION_PRECISE = 3;

    private final int precisionType;
    @NonNull
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, @NonNull String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    @NonNull
    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
