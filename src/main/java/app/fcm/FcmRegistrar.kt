package app.fcm

import android.content.Context
import android.util.Log
import app.api.ApiClient
import app.device.DeviceFingerprint
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * FCM token registration helper.
 *
 * Flow:
 * 1. Get FCM token from Google Firebase SDK
 * 2. Compare token and language with the last known ones (stored locally)
 * 3. If either changed → send to server
 * 4. Once the server took it, save token and language locally
 */
object FcmRegistrar {

    /**
     * Fetch the current FCM token and register it with the server
     * if it or the device language has changed since the last registration.
     *
     * Safe to call multiple times — skips if token and language unchanged.
     */
    suspend fun updateFcmToken(context: Context) {
        try {
            // A null token becomes a NullPointerException here, which the catch below logs, so
            // nothing is registered.
            val token = FirebaseMessaging.getInstance().token.await()!!
            Log.d("FCM", "FCM token: ${token.take(20)}...")

            val prefs = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            val lastToken = prefs.getString("fcm_token", null)
            val lastLanguage = prefs.getString("fcm_language", null)
            val currentLanguage = Locale.getDefault().language

            // On first run both stored values are null, so registration always happens.
            if (token != lastToken || currentLanguage != lastLanguage) {
                // Without a visitor token, or when the server call fails, nothing is saved, so a
                // later call tries again.
                if (registerTokenWithServer(context, token)) {
                    prefs.edit()
                        .putString("fcm_token", token)
                        .putString("fcm_language", currentLanguage)
                        .apply()
                    Log.d("FCM", "Token registered (token changed: ${token != lastToken}, lang changed: ${currentLanguage != lastLanguage})")
                }
            } else {
                Log.d("FCM", "FCM token + language unchanged, skipping registration")
            }
        } catch (e: Exception) {
            Log.e("FCM", "Failed to get FCM token: ${e.message}")
        }
    }

    /**
     * Register a specific FCM token with the server.
     * Does nothing if no visitor token is stored. Tells whether the server took the token.
     */
    suspend fun registerTokenWithServer(context: Context, token: String): Boolean {
        val prefs = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        // Without a visitor token the server is never contacted.
        val visitorToken = prefs.getString("visitor_token", null) ?: return false

        val deviceId = DeviceFingerprint.getDeviceId(context)
        val appLanguage = Locale.getDefault().language

        try {
            // Throws IllegalStateException if ApiClient.init was never called. The catch below
            // logs it.
            val response = ApiClient.service.registerFcmToken(token, visitorToken, deviceId, "android", appLanguage)

            if (response.success) {
                Log.d("FCM", "Token registered with server successfully")
            } else {
                Log.w("FCM", "Server rejected FCM token: ${response.message}")
            }
            return response.success
        } catch (e: Exception) {
            Log.e("FCM", "Failed to register FCM token with server: ${e.message}")
            return false
        }
    }
}
