/*
 * Signs a viewer in by e-mail and password. login reads both fields and sends them to the API in a
 * coroutine bound to the activity's lifecycle. On success it stores the returned session and
 * finishes; on a refusal or an exception it shows a toast and stays open. The login button is
 * disabled and the progress view shown for the length of the request, and the finally block
 * restores both in every outcome, so only one request runs per tap.
 */
package com.sydatro.app.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.device.LocaleHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.sydatro.app.data.ViewerAuthManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import logging.AppLogger
import com.sydatro.app.R

/**
 * Viewer login with e-mail and password. On success the session is saved in ViewerAuthManager
 * and the screen closes, back to the screen that sent the viewer here.
 */
class ViewerLoginActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The saved locale is applied to the base context before the activity loads any resources,
        // so its layout and strings follow the saved language rather than the system one.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer_login)

        findViewById<MaterialButton>(R.id.btn_login).setOnClickListener { login() }
    }

    private fun login() {
        // The e-mail is trimmed and the password is not, so spaces inside a password are sent as
        // typed; a null field counts as empty.
        val email = findViewById<TextInputEditText>(R.id.login_email).text?.toString()?.trim() ?: ""
        val password = findViewById<TextInputEditText>(R.id.login_password).text?.toString() ?: ""
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_SHORT).show()
            return
        }

        val loginButton = findViewById<MaterialButton>(R.id.btn_login)
        val progress = findViewById<View>(R.id.login_progress)
        loginButton.isEnabled = false
        progress.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val response = ApiClient.service.viewerLogin(
                    request = mapOf("email" to email, "password" to password)
                )
                val token = response.authToken
                // A success flag without a token counts as a failed login, so no session is saved
                // without a token.
                if (response.success && token != null) {
                    // A missing viewer id is stored as 0.
                    ViewerAuthManager.saveSession(
                        token,
                        response.viewerId ?: 0,
                        response.email,
                        response.name,
                        response.creditBalance,
                        response.emailVerified
                    )
                    AppLogger.log("ViewerLogin", "Ingelogd als ${response.email}")
                    // The activity finishes only after the session is saved, so the previous
                    // screen can read it from ViewerAuthManager.
                    finish()
                } else {
                    // The server's own error text is shown when present; otherwise the generic
                    // failure string is used.
                    Toast.makeText(
                        this@ViewerLoginActivity,
                        response.error ?: getString(R.string.login_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine quietly
                // instead of reaching the generic handler and its failure toast.
                throw e
            } catch (e: Exception) {
                AppLogger.log("ViewerLogin", "Login failed: ${e.message}")
                Toast.makeText(this@ViewerLoginActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
            } finally {
                // This runs on success, failure and cancellation alike.
                loginButton.isEnabled = true
                progress.visibility = View.GONE
            }
        }
    }
}
