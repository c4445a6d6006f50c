/*
 * Stand-in for the Tapjoy SDK's Tapjoy entry point: connect answers on the main looper, a success
 * for any non-blank SDK key (unless TestTapjoy.failConnect), after which the SDK counts as
 * connected for the rest of the process. The user id is kept for tests (TestTapjoy.userId) and not
 * used otherwise (the stand-in's offerwall credits nobody).
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Hashtable;

public final class Tapjoy {

    static volatile boolean connected;
    @Nullable
    static volatile String userId;

    private Tapjoy() {}

    /**
     * The context and connectFlags are ignored; only the key and TestTapjoy.failConnect decide the
     * outcome.
     */
    public static void connect(@NonNull Context context, @Nullable String sdkKey,
                               @Nullable Hashtable<String, ?> connectFlags, @Nullable TJConnectListener listener) {
        boolean blankKey = sdkKey == null || sdkKey.trim().isEmpty();
        boolean fail = blankKey || TestTapjoy.failConnect;
        post(() -> {
            if (!fail) connected = true;
            if (listener == null) return;
            if (fail) {
                listener.onConnectFailure(blankKey ? 1 : 2, blankKey ? "Invalid SDK key" : "Connect failed");
            } else {
                listener.onConnectSuccess();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(@Nullable String userID, @Nullable TJSetUserIDListener listener) {
        userId = userID;
        if (listener != null) post(listener::onSetUserIDSuccess);
    }

    static void post(@NonNull Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
