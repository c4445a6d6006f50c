/*
 * Performs one profile check while the verification dialog is open. Once the server reports the
 * email verified, it records that, cancels the activity's poll timer, closes the dialog, hides the
 * second card and shows a toast. Errors are ignored.
 */
package com.sydatro.app.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.sydatro.app.data.ViewerAuthManager
import app.api.ApiClient
import com.sydatro.app.R

internal suspend fun pollVerification(
    token: String, activity: MainActivity, dialog: AlertDialog
) {
    try {
        val response = ApiClient.service.getProfile("Bearer $token")
        if (response.success && response.emailVerified) {
            ViewerAuthManager.setEmailVerified(true)
            activity.pollTimer?.cancel()
            dialog.dismiss()
            activity.getBinding().secondCard.visibility = View.GONE
            MainActivity.callShowToast(activity, activity.getString(R.string.email_verified))
        }
    } catch (e: Exception) {}
}
