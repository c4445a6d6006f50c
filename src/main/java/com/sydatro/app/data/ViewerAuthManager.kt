/*
 * Stores and reads the logged-in viewer's session fields in one private preferences file; a getter
 * whose key is missing returns null, 0, 0.0 or false. Every accessor dereferences prefs, so
 * calling any of them before initialize throws because the lateinit property is not set. Writes go
 * through apply, which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package com.sydatro.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The viewer's login session, kept in its own SharedPreferences file so it survives restarts.
 * initialize must run first (SydaTroApplication.onCreate). A stored auth token is what makes the
 * viewer logged in; clearSession removes every value.
 */
object ViewerAuthManager {

    private const val PREFS_NAME = "sydatro_viewer_auth"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_VIEWER_ID = "viewer_id"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "name"
    private const val KEY_CREDIT_BALANCE = "credit_balance"
    private const val KEY_EMAIL_VERIFIED = "email_verified"

    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        // The application context is kept instead of the passed one, so an Activity passed in is
        // not held alive by this object.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Only the token decides whether the viewer is logged in; the other fields may be present or
     * absent.
     */
    fun isLoggedIn(): Boolean = getAuthToken() != null

    fun getAuthToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)

    /**
     * 0 when no viewer is logged in.
     */
    fun getViewerId(): Int = prefs.getInt(KEY_VIEWER_ID, 0)

    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    fun getDisplayName(): String? = prefs.getString(KEY_NAME, null)

    fun isEmailVerified(): Boolean = prefs.getBoolean(KEY_EMAIL_VERIFIED, false)

    fun setEmailVerified(verified: Boolean) {
        prefs.edit().putBoolean(KEY_EMAIL_VERIFIED, verified).apply()
    }

    /**
     * The balance is stored as the raw bits of the Double, since SharedPreferences has no double.
     */
    fun getCreditBalance(): Double =
        Double.fromBits(prefs.getLong(KEY_CREDIT_BALANCE, 0.0.toRawBits()))

    /**
     * toRawBits keeps every bit, so 12.5 reads back as exactly 12.5, and a missing key reads back
     * as 0.0.
     */
    fun setCreditBalance(balance: Double) {
        prefs.edit().putLong(KEY_CREDIT_BALANCE, balance.toRawBits()).apply()
    }

    /**
     * Replaces every stored value. A null creditBalance is stored as 0.
     */
    fun saveSession(
        authToken: String,
        viewerId: Int,
        email: String?,
        name: String?,
        creditBalance: Double?,
        emailVerified: Boolean
    ) {
        // One editor writes all six values together. A null email or name removes that key, so its
        // getter then returns null.
        prefs.edit()
            .putString(KEY_AUTH_TOKEN, authToken)
            .putInt(KEY_VIEWER_ID, viewerId)
            .putString(KEY_EMAIL, email)
            .putString(KEY_NAME, name)
            .putLong(KEY_CREDIT_BALANCE, (creditBalance ?: 0.0).toRawBits())
            .putBoolean(KEY_EMAIL_VERIFIED, emailVerified)
            .apply()
    }

    fun clearSession() {
        // clear also removes email_verified and credit_balance, so afterwards they read as false
        // and 0.0.
        prefs.edit().clear().apply()
    }
}
