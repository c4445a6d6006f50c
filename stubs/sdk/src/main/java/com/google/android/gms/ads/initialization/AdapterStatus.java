/*
 * Stand-in for the Google Mobile Ads SDK's AdapterStatus: whether one ad network adapter is ready.
 */
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

public final class AdapterStatus {

    /**
     * Only READY; the SDK enum also has NOT_READY.
     */
    public enum State { READY }

    @NonNull
    private final State initializationState;

    /** Made by the MobileAds stand-in. */
    public AdapterStatus(@NonNull State initializationState) {
        this.initializationState = initializationState;
    }

    @NonNull
    public State getInitializationState() {
        return initializationState;
    }
}
