/*
 * Stand-in for Google Sign-In's GoogleSignIn: getClient gives the GoogleSignInClient for the
 * options.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GoogleSignIn {

    private GoogleSignIn() {}

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
        // Options ignored here; the real client uses them.
        return new GoogleSignInClient();
    }
}
