/*
 * Test hook of the Google sign-in stand-in (this package). Only tests read it; the app never does.
 * signOuts: how many times GoogleSignInClient.signOut was called in this process.
 */
package com.google.android.gms.auth.api.signin;

public final class TestGoogleSignIn {

    public static volatile int signOuts;

    private TestGoogleSignIn() {}
}
