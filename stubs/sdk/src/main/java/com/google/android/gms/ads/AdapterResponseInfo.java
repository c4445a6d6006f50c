/*
 * Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo: the adapter class and ad source
 * name of the network that served an ad.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class AdapterResponseInfo {

    @NonNull
    private final String adapterClassName;
    @NonNull
    private final String adSourceName;

    AdapterResponseInfo(@NonNull String adapterClassName, @NonNull String adSourceName) {
        this.adapterClassName = adapterClassName;
        this.adSourceName = adSourceName;
    }

    @NonNull
    public String getAdapterClassName() {
        return adapterClassName;
    }

    @NonNull
    public String getAdSourceName() {
        return adSourceName;
    }
}
