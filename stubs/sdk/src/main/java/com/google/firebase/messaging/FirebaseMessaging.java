/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken gives this install's push
 * token, a random id made on first use and kept for the life of the process (no push service is
 * reached, so no message ever arrives).
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    @NonNull
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
