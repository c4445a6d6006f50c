/*
 * Fetches the viewer's profile and, when the server reports a verified email, records that locally
 * and hides the second card. Any failure is only logged and leaves the screen unchanged.
 */
package com.sydatro.app.ui

import android.util.Log
import android.view.View
import com.sydatro.app.data.ViewerAuthManager
import logging.AppLogger
import app.api.ApiClient

internal suspend fun checkEmailVerification(token: String, activity: MainActivity) {
    try {
        val resp = ApiClient.service.getProfile("Bearer $token")
        // Both flags must hold, so a response marked unsuccessful changes nothing even if it says
        // the email is verified.
        if (resp.success && resp.emailVerified) {
            ViewerAuthManager.setEmailVerified(true)
            activity.getBinding().secondCard.visibility = View.GONE
            AppLogger.log("MainActivity", "Email verificatie status bijgewerkt: geverifieerd ?")
        }
    } catch (e: Exception) {
        Log.w("MainActivity", "Could not check email verification: ${e.message}")
    }
}
