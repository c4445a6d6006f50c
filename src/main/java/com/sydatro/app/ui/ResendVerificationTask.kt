/*
 * Requests a new verification email and acts on the result. On success it shows a toast, then
 * either hides the second card or starts the resend countdown. On failure it shows an error and
 * restores the primary button.
 */
package com.sydatro.app.ui

import android.util.Log
import android.view.View
import com.sydatro.app.data.ViewerAuthManager
import app.api.ApiClient
import com.sydatro.app.R
import kotlinx.coroutines.CancellationException

internal suspend fun resendVerification(
    token: String, activity: MainActivity, email: String
) {
    try {
        val resp = ApiClient.service.resendVerification("Bearer $token")
        if (resp.success) {
            MainActivity.callShowToast(activity, activity.getString(R.string.verification_email_sent, email))
            // Matches the message against either phrase, ignoring case. A null message counts as
            // no match, so the countdown starts.
            if (resp.message?.contains("al geverifieerd", ignoreCase = true) == true ||
                resp.message?.contains("already verified", ignoreCase = true) == true) {
                ViewerAuthManager.setEmailVerified(true)
                activity.getBinding().secondCard.visibility = View.GONE
            } else {
                MainActivity.callStartResendCountdown(activity)
            }
        } else {
            MainActivity.callShowToast(
                activity, resp.error ?: activity.getString(R.string.verification_email_failed))
            // Re-enabling the button here lets the user retry at once, since no countdown was
            // started.
            activity.getBinding().primaryButton.isEnabled = true
            activity.getBinding().primaryButton.text = activity.getString(R.string.resend_verification)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MainActivity", "Resend verification failed: ${e.message}", e)
        MainActivity.callShowToast(activity, activity.getString(R.string.verification_email_failed))
        activity.getBinding().primaryButton.isEnabled = true
        activity.getBinding().primaryButton.text = activity.getString(R.string.resend_verification)
    }
}
