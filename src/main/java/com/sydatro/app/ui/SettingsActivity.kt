/*
 * Shows and edits the signed-in viewer's profile, stores a light, dark or system theme choice, and
 * signs the viewer out. onCreate binds views and wires listeners, including the theme toggle, and
 * then, only when logged in, fetches the profile with the stored token to fill the fields and
 * refresh the cached session. Saving sends just the trimmed name and writes the returned fields
 * back through ViewerAuthManager.saveSession. Every network call is wrapped by setLoading, which
 * disables the save and sign-out buttons while the request runs.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import app.api.ApiClient
import app.device.LocaleHelper
import logging.AppLogger

class SettingsActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned only in bindViews, so touching them before that call
     * throws.
     */
    private lateinit var etName: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var tilName: TextInputLayout
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tvEmailStatus: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The base context is wrapped with the saved locale before it is attached, so every getString
     * in this activity resolves in the stored language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        // bindViews must run before loadProfile, because loadProfile and showEmailStatus write to
        // the lateinit fields.
        bindViews()
        setupClickListeners()

        if (ViewerAuthManager.isLoggedIn()) {
            loadProfile()
        } else {
            // Not logged in — hide account actions
            findViewById<View>(R.id.account_section).visibility = View.GONE
            findViewById<View>(R.id.btn_sign_out).visibility = View.GONE
        }
    }

    private fun bindViews() {
        etName = findViewById(R.id.et_name)
        etEmail = findViewById(R.id.et_email)
        tilName = findViewById(R.id.til_name)
        tilEmail = findViewById(R.id.til_email)
        tvEmailStatus = findViewById(R.id.tv_email_status)
        progressBar = findViewById(R.id.progress_bar)
    }

    // ── Load profile from server ─────────────────────────────────────────────

    private fun loadProfile() {
        // With no token it returns before the spinner is shown, and the fields stay empty.
        val token = ViewerAuthManager.getAuthToken() ?: return
        setLoading(true)

        // The coroutine is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getProfile("Bearer $token")
                // success is nullable, so a missing flag counts as failure and takes the
                // cached-values branch.
                if (response.success == true) {
                    etName.setText(response.name ?: "")
                    etEmail.setText(response.email ?: "")
                    showEmailStatus(response.emailVerified)

                    // Sync local session state from server response
                    ViewerAuthManager.saveSession(
                        authToken = token,
                        viewerId = response.viewerId ?: ViewerAuthManager.getViewerId(),
                        email = response.email ?: ViewerAuthManager.getEmail(),
                        name = response.name,
                        creditBalance = response.creditBalance,
                        emailVerified = response.emailVerified
                    )
                } else {
                    // Fall back to cached values
                    etName.setText(ViewerAuthManager.getDisplayName())
                    etEmail.setText(ViewerAuthManager.getEmail())
                    showEmailStatus(ViewerAuthManager.isEmailVerified())
                    // The server's error text is shown when present; otherwise a generic message
                    // is used.
                    val msg = response.error ?: getString(R.string.error_generic)
                    Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A network or parsing failure is only logged, then the fields fall back to cached
                // session values with no toast.
                AppLogger.error("SettingsActivity", "Error loading profile: ${e.message}")
                etName.setText(ViewerAuthManager.getDisplayName())
                etEmail.setText(ViewerAuthManager.getEmail())
                showEmailStatus(ViewerAuthManager.isEmailVerified())
            } finally {
                // The finally block clears loading on success, on server error and on exception
                // alike.
                setLoading(false)
            }
        }
    }

    // ── Save profile to server ───────────────────────────────────────────────

    private fun saveProfile() {
        // An earlier error is cleared first, so a corrected name does not keep showing the old
        // message.
        tilName.error = null

        // Trimming means a name of only spaces, such as "   ", becomes empty, shows the error and
        // sends no request.
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            tilName.error = getString(R.string.error_name_required)
            return
        }

        // Validation runs before the token check, so the error can appear even when logged out.
        val token = ViewerAuthManager.getAuthToken() ?: return
        setLoading(true)

        lifecycleScope.launch {
            try {
                // Only the action and the name are sent; whatever is typed in the email field is
                // not part of the request.
                val body = mapOf(
                    "action" to "update_profile",
                    "name" to name
                )
                val response = ApiClient.service.updateProfile("Bearer $token", body)
                if (response.success == true) {
                    // Update local session
                    ViewerAuthManager.saveSession(
                        authToken = token,
                        viewerId = response.viewerId ?: ViewerAuthManager.getViewerId(),
                        email = response.email ?: ViewerAuthManager.getEmail(),
                        name = response.name ?: name,
                        creditBalance = response.creditBalance,
                        emailVerified = response.emailVerified
                    )
                    showEmailStatus(response.emailVerified)

                    // Only emailChanged == true picks the changed-email message; null or false
                    // give the plain confirmation.
                    val msg = if (response.emailChanged == true) {
                        getString(R.string.profile_saved_email_changed)
                    } else {
                        getString(R.string.profile_saved)
                    }
                    Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_LONG).show()
                    // RESULT_OK is set but the activity stays open, so the caller sees it only
                    // when the viewer leaves.
                    setResult(RESULT_OK)
                } else {
                    val msg = response.error ?: getString(R.string.error_generic)
                    Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("SettingsActivity", "Error saving profile: ${e.message}")
                Toast.makeText(this@SettingsActivity, getString(R.string.error_save_profile), Toast.LENGTH_SHORT).show()
            } finally {
                setLoading(false)
            }
        }
    }

    // ── Theme toggle ─────────────────────────────────────────────────────────

    private fun setupThemeToggle() {
        val toggle = findViewById<MaterialButtonToggleGroup>(R.id.toggle_theme)
        val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)

        // Restore saved selection
        val savedMode = prefs.getInt("dark_mode", -1)
        // The saved button is checked before the listener is added, so restoring it neither
        // rewrites the preference nor calls setDefaultNightMode.
        when (savedMode) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> toggle.check(R.id.btn_theme_system)
            AppCompatDelegate.MODE_NIGHT_NO -> toggle.check(R.id.btn_theme_light)
            AppCompatDelegate.MODE_NIGHT_YES -> toggle.check(R.id.btn_theme_dark)
        }

        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val mode = when (checkedId) {
                R.id.btn_theme_light -> AppCompatDelegate.MODE_NIGHT_NO
                R.id.btn_theme_dark -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            // The mode is saved under "dark_mode" in "sydatro_prefs", the same key read above to
            // restore the toggle.
            prefs.edit().putInt("dark_mode", mode).apply()
            // setDefaultNightMode applies app-wide and can recreate running activities to show the
            // new theme.
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    private fun setupClickListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            saveProfile()
        }

        findViewById<MaterialButton>(R.id.btn_sign_out).setOnClickListener {
            showSignOutDialog()
        }

        // The theme toggle is set up here, so its saved state is restored on every onCreate.
        setupThemeToggle()
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // Both buttons are looked up again on each call rather than kept in fields.
        findViewById<MaterialButton>(R.id.btn_save).isEnabled = !loading
        findViewById<MaterialButton>(R.id.btn_sign_out).isEnabled = !loading
    }

    private fun showEmailStatus(verified: Boolean) {
        if (verified) {
            tvEmailStatus.text = getString(R.string.email_verified)
            tvEmailStatus.setTextColor(getColor(R.color.email_verified))
        } else {
            tvEmailStatus.text = getString(R.string.email_not_verified)
            tvEmailStatus.setTextColor(getColor(R.color.email_not_verified))
        }
    }

    /**
     * Nothing changes until the viewer confirms; cancel just dismisses the dialog.
     */
    private fun showSignOutDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sign_out))
            .setMessage(getString(R.string.sign_out_confirm))
            .setPositiveButton(getString(R.string.sign_out)) { _, _ ->
                // Clear Google sign-in
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()
                val client = GoogleSignIn.getClient(this, gso)
                // signOut returns a Task that is not awaited, so the local session is cleared
                // without waiting for the Google sign-out to finish.
                client.signOut()

                // Clear local session
                ViewerAuthManager.clearSession()

                Toast.makeText(this, getString(R.string.signed_out), Toast.LENGTH_SHORT).show()

                // Navigate back to MainActivity
                val intent = Intent(this, MainActivity::class.java)
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are removed; finish also closes this screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
