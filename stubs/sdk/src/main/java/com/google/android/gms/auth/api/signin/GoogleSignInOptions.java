/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: what a sign-in asks for (an ID token for a
 * server client id, the email address).
 */
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Records only a server client id and an email flag, so DEFAULT_SIGN_IN here asks for nothing,
 * unlike the real options, which also request the user's id and basic profile.
 */
public final class GoogleSignInOptions {

    @NonNull
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    @Nullable
    private final String serverClientId;
    private final boolean requestEmail;

    private GoogleSignInOptions(@Nullable String serverClientId, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        @Nullable
        private String serverClientId;
        private boolean requestEmail;

        public Builder(@NonNull GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        @NonNull
        public Builder requestIdToken(@NonNull String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        @NonNull
        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        @NonNull
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestEmail);
        }
    }
}
