/*
 * Stand-in for the Tapjoy SDK's TJError: why a placement request failed, as a code and a message.
 */
package com.tapjoy;

import androidx.annotation.Nullable;

public final class TJError {

    public final int code;
    @Nullable
    public final String message;

    TJError(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }
}
