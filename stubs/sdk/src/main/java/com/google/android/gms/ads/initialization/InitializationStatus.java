/*
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus: the state of each ad network
 * adapter after MobileAds.initialize, by adapter name.
 */
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

import java.util.Map;

public final class InitializationStatus {

    @NonNull
    private final Map<String, AdapterStatus> adapterStatusMap;

    /** Made by the MobileAds stand-in. */
    public InitializationStatus(@NonNull Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    @NonNull
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapterStatusMap;
    }
}
