/*
 * Not a class of the Google Mobile Ads SDK: the plumbing its stand-in ad formats share. A load is
 * answered on the main looper, with a loaded ad for any non-blank ad unit id, or with a LoadAdError
 * for a blank id (code 1) or when TestAds says so (code 3). A full-screen show runs on the main
 * looper in the order of a watched ad: showed, paid event, reward, dismissed; a second show of the
 * same ad fails to show. Test hook, read only: loadsStarted(adUnitId) counts the loads started for
 * an ad unit id in this process.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public final class StandInAds {

    /** The ad source the stand-in reports for every loaded ad. */
    private static final String SOURCE_NAME = "AdMob Network";
    private static final String ADAPTER_CLASS = "com.google.ads.mediation.admob.AdMobAdapter";

    /** What one shown ad earns in the paid event: 0.0025 USD, estimated. */
    private static final long PAID_VALUE_MICROS = 2_500L;

    private static final Map<String, Integer> LOADS = new ConcurrentHashMap<>();

    private StandInAds() {}

    /** Test hook: how many loads have started for adUnitId so far. */
    public static int loadsStarted(@NonNull String adUnitId) {
        return LOADS.getOrDefault(adUnitId, 0);
    }

    /** Answers a load of adUnitId on the main looper: onLoaded with the response, or onFailed. */
    public static void load(@Nullable String adUnitId, @NonNull Consumer<ResponseInfo> onLoaded,
                            @NonNull Consumer<LoadAdError> onFailed) {
        if (adUnitId != null) LOADS.merge(adUnitId, 1, Integer::sum);
        LoadAdError error = null;
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            error = new LoadAdError(1, "Invalid request: no ad unit id.");
        } else if (TestAds.takeFailure()) {
            error = new LoadAdError(3, "No fill.");
        }
        LoadAdError failure = error;
        post(() -> {
            if (failure != null) {
                onFailed.accept(failure);
            } else {
                // Every loaded ad reports the same adapter and source, whereas the SDK names the
                // network that filled it.
                onLoaded.accept(new ResponseInfo(new AdapterResponseInfo(ADAPTER_CLASS, SOURCE_NAME)));
            }
        });
    }

    /** load for the full-screen formats: makeAd turns the response into the ad handed to callback. */
    public static <T> void load(@Nullable String adUnitId, @NonNull AdLoadCallback<T> callback,
                                @NonNull Function<ResponseInfo, T> makeAd) {
        load(adUnitId, info -> callback.onAdLoaded(makeAd.apply(info)), callback::onAdFailedToLoad);
    }

    /**
     * Shows a full-screen ad: the callbacks run on the main looper, each posted in turn. An ad that
     * was shown before fails to show instead. reward is null for formats without one.
     */
    public static void show(boolean shownBefore, @Nullable FullScreenContentCallback callback,
                            @Nullable OnPaidEventListener paidListener, @Nullable Runnable reward) {
        if (shownBefore) {
            if (callback != null) {
                AdError error = new AdError(1, "The ad has already been shown.");
                post(() -> callback.onAdFailedToShowFullScreenContent(error));
            }
            return;
        }
        if (callback != null) post(callback::onAdShowedFullScreenContent);
        if (paidListener != null) {
            // A fixed value on every show; the SDK reports what the impression actually earned.
            AdValue value = new AdValue(AdValue.PRECISION_ESTIMATED, "USD", PAID_VALUE_MICROS);
            post(() -> paidListener.onPaidEvent(value));
        }
        if (reward != null) post(reward);
        // Dismissal follows at once; the SDK waits for the user to close the ad.
        if (callback != null) post(callback::onAdDismissedFullScreenContent);
    }

    static void post(@NonNull Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
