/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds: initialize answers on the main looper with
 * one ready adapter, the SDK's own (there is no mediation here).
 */
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {

    private MobileAds() {}

    public static void initialize(@NonNull Context context,
                                  @Nullable OnInitializationCompleteListener listener) {
        if (listener == null) return;
        // Always one READY adapter, whatever the context; the SDK reports each adapter's own
        // state.
        InitializationStatus status = new InitializationStatus(Collections.singletonMap(
                MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY)));
        StandInAds.post(() -> listener.onInitializationComplete(status));
    }
}
