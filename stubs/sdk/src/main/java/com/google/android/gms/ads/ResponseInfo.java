/*
 * Stand-in for the Google Mobile Ads SDK's ResponseInfo: which adapter (ad source) served a loaded
 * ad.
 */
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

public final class ResponseInfo {

    @Nullable
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(@Nullable AdapterResponseInfo loadedAdapterResponseInfo) {
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    @Nullable
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
