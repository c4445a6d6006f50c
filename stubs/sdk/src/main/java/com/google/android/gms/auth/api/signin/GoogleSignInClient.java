/*
 * Stand-in for Google Sign-In's GoogleSignInClient: no Google account is ever signed in here, so
 * signOut has nothing to do and completes at once (TestGoogleSignIn.signOuts counts the calls).
 */
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Lacks getSignInIntent, so no sign-in can start here.
 */
public final class GoogleSignInClient {

    GoogleSignInClient() {}

    @NonNull
    public Task<Void> signOut() {
        TestGoogleSignIn.signOuts++;
        return Tasks.forResult(null);
    }
}
