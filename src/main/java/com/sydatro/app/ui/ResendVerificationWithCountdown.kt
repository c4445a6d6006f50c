/*
 * Requests a new verification email for a given resend button. Success shows a toast and starts a
 * 60-second countdown on that button. A failed response or an exception shows an error and
 * re-enables the button at once.
 */
package com.sydatro.app.ui

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import app.api.ApiClient
import com.sydatro.app.R
import kotlinx.coroutines.CancellationException

internal suspend fun resendVerificationWithCountdown(
    token: String, activity: MainActivity, email: String, resendButton: MaterialButton
) {
    try {
        val resp = ApiClient.service.resendVerification("Bearer $token")
        if (resp.success) {
            MainActivity.callShowToast(activity, activity.getString(R.string.verification_email_sent, email))
            val cooldownSeconds = 60
            // The counter is held in an IntRef so each repost of the runnable sees the previous
            // decrement. It is posted right away, so the button first shows 60.
            val countdownRef = Ref.IntRef().also { it.element = cooldownSeconds }
            MainActivity.getHandler(activity).post(ResendCountdownRunnable(countdownRef, resendButton, activity))
        } else {
            MainActivity.callShowToast(
                activity, resp.error ?: activity.getString(R.string.verification_email_failed))
            resendButton.isEnabled = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        MainActivity.callShowToast(activity, activity.getString(R.string.verification_email_failed))
        resendButton.isEnabled = true
    }
}
