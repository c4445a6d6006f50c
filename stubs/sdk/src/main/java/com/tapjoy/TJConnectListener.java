/*
 * Stand-in for the Tapjoy SDK's TJConnectListener: told how Tapjoy.connect went.
 */
package com.tapjoy;

import androidx.annotation.Nullable;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure(int code, @Nullable String message);

    void onConnectWarning(int code, @Nullable String message);
}
