/*
 * Builds the launcher screen from MainScreenBinding and wires each area in onCreate: the five-box
 * code entry submitted through verifyCodeCoroutine, the language spinner, the drawer rows, the
 * e-mail verification card and a one-off force-update check. The activity holds the UI state. The
 * binding, the main-thread handler and the poll timer are shared with the helper classes through
 * internal members and companion wrappers. onDestroy drops everything posted to the handler and
 * cancels the poll timer, so helpers that reschedule through getHandler stop along with the
 * screen.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.device.LocaleHelper
import com.google.android.material.button.MaterialButton
import com.sydatro.app.data.ViewerAuthManager
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import logging.AppLogger
import view.binding.MainScreenBinding
import com.sydatro.app.R

/**
 * Launcher screen: code entry, start-up overlay, language choice, e-mail verification card and the
 * drawer to the other screens. The work itself lives in the helpers
 * (VerifyCodeCoroutine, InitPollRunnable, LanguageAdapter, ResendVerificationTask...).
 */
class MainActivity : AppCompatActivity() {

    /**
     * Internal so helper classes can reach the views. It is set first in onCreate, so no setup
     * method may run before that.
     */
    internal lateinit var binding: MainScreenBinding
    /**
     * At most one poll timer exists. showVerificationDialog cancels the old one before creating a
     * new one, and both dialog dismissal and onDestroy cancel it.
     */
    internal var pollTimer: Timer? = null

    /**
     * Bound to the main looper, so posted runnables run on the UI thread; onDestroy removes every
     * pending callback at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes true only when a deep link filled the boxes; helpers read and reset it through
     * isAutoFilled and setAutoFilled.
     */
    private var autoFilled = false
    private lateinit var codeInputs: List<EditText>

    private val languages = arrayOf("nl" to "Dutch", "en" to "English")

    /**
     * The saved locale is applied here, before any resource is read, which is why applyLanguage
     * only has to save the language and recreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Posted rather than run directly, so it runs on a later main-loop pass after the rest of
        // onCreate has built the screen.
        handler.post(InitPollRunnable(System.currentTimeMillis(), 5000L, this))

        setupCodeInputs()
        setupLanguageSpinner()
        setupNavigation()
        setupEmailVerification()
        handleDeepLink(intent)
        checkForUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps later reads of intent in step with the newest link rather than the
        // launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the counts refresh after returning from MySessionsActivity.
        showSessionCounts()

        // Shown for a logged-in viewer whose e-mail is not verified yet; the server may say it is.
        val token = ViewerAuthManager.getAuthToken()
        if (token != null && !ViewerAuthManager.isEmailVerified()) {
            binding.secondCard.visibility = View.VISIBLE
            lifecycleScope.launch { checkEmailVerification(token, this@MainActivity) }
        } else {
            binding.secondCard.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        // Clearing the handler before super keeps queued runnables, such as countdown ticks, from
        // touching a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        pollTimer?.cancel()
        super.onDestroy()
    }

    fun getBinding(): MainScreenBinding = binding

    fun isAutoFilled(): Boolean = autoFilled

    fun setAutoFilled(value: Boolean) {
        autoFilled = value
    }

    // ── Code entry ───────────────────────────────────────────────────────────

    private fun setupCodeInputs() {
        // The list order is the character order of the code. OtpFocusWatcher gets each box's index
        // and the whole list to move focus between them.
        codeInputs = listOf(
            binding.nameInput, binding.emailInput, binding.phoneInput,
            binding.addressInput, binding.noteInput
        )
        codeInputs.forEachIndexed { index, field ->
            field.addTextChangedListener(OtpFocusWatcher(index, codeInputs))
        }

        binding.tertiaryButton.setOnClickListener {
            // Empty boxes add nothing, so boxes holding w, 1, 2, empty, empty give the code "w12".
            val code = codeInputs.joinToString("") { it.text.toString() }
            AppLogger.log("MainActivity", "Code ingevoerd: $code")
            binding.progressBar.visibility = View.VISIBLE
            // Disabled while the progress bar shows, so a second tap cannot start another
            // verification.
            binding.tertiaryButton.isEnabled = false
            lifecycleScope.launch { verifyCodeCoroutine(code) }
        }
    }

    fun clearInputs() {
        codeInputs.forEach { it.text.clear() }
        codeInputs.first().requestFocus()
    }

    /**
     * sydatro://unlock?code=w1234 or crediads://unlock?code=w1234 fills the boxes; the code is then
     * marked auto-filled (same device).
     */
    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        if ((data.scheme == "sydatro" || data.scheme == "crediads") && data.host == "unlock") {
            val code = data.getQueryParameter("code") ?: return
            AppLogger.log("MainActivity", "Deep link code: $code")
            // Character i goes into box i. The code w12 fills w, 1 and 2 and clears the last two
            // boxes; characters beyond the fifth are dropped.
            codeInputs.forEachIndexed { index, field ->
                field.setText(code.getOrNull(index)?.toString() ?: "")
            }
            autoFilled = true
        }
    }

    fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, message, duration).show()
    }

    // ── Start-up overlay (binding.frame, shown by the layout) ────────────────

    private fun hideLoadingOverlay() {
        binding.frame.visibility = View.GONE
    }

    // ── Language ─────────────────────────────────────────────────────────────

    private fun setupLanguageSpinner() {
        binding.spinner.adapter = LanguageAdapter(languages, this)
        // The listener hears this first selection too; it skips the language already saved.
        binding.spinner.onItemSelectedListener =
            LanguageSelectedListener(languages.map { it.first }.toTypedArray(), this)
        // indexOfFirst gives -1 when the saved code is neither nl nor en; then no selection is
        // made here.
        val current = languages.indexOfFirst { it.first == LocaleHelper.getSavedLanguage(this) }
        if (current >= 0) binding.spinner.setSelection(current, false)
    }

    private fun applyLanguage(language: String) {
        LocaleHelper.setLanguage(this, language)
        // recreate rebuilds the activity, and attachBaseContext then applies the language just
        // saved.
        recreate()
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    private fun setupNavigation() {
        binding.menuButton.setOnClickListener { binding.drawer.openDrawer(GravityCompat.START) }
        binding.rowOne.setOnClickListener { openFromDrawer(MySessionsActivity::class.java) }
        binding.rowTwo.setOnClickListener { openFromDrawer(QrScannerActivity::class.java) }
        binding.rowThree.setOnClickListener { openFromDrawer(CreditStoreActivity::class.java) }
        binding.rowFour.setOnClickListener { openFromDrawer(SettingsActivity::class.java) }

        binding.secondaryButton.setOnClickListener {
            startActivity(Intent(this, QrScannerActivity::class.java))
        }
        binding.summaryText.setOnClickListener {
            startActivity(Intent(this, MySessionsActivity::class.java))
        }
    }

    private fun openFromDrawer(target: Class<*>) {
        binding.drawer.closeDrawer(GravityCompat.START)
        startActivity(Intent(this, target))
    }

    /**
     * Counts cached by MySessionsActivity on its last load.
     */
    private fun showSessionCounts() {
        val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        // Each count shows 0 until a value has been cached under its key in sydatro_prefs.
        binding.summaryText.text = getString(R.string.main_active_sessions, prefs.getInt("cached_active_sessions", 0))
        binding.detailText.text = getString(R.string.main_expired_sessions, prefs.getInt("cached_expired_sessions", 0))
    }

    // ── E-mail verification ──────────────────────────────────────────────────

    private fun setupEmailVerification() {
        binding.primaryButton.setOnClickListener {
            // Without a token the tap does nothing and the button stays enabled; with one it is
            // disabled before the request starts.
            val token = ViewerAuthManager.getAuthToken() ?: return@setOnClickListener
            binding.primaryButton.isEnabled = false
            lifecycleScope.launch {
                resendVerification(token, this@MainActivity, ViewerAuthManager.getEmail() ?: "")
            }
        }
        binding.secondCard.setOnClickListener { showVerificationDialog() }
    }

    private fun startResendCountdown() {
        binding.primaryButton.isEnabled = false
        // A mutable counter starting at 60, shared with CountdownTickRunnable; because it is
        // posted on the handler, onDestroy stops its ticks.
        val countdownRef = Ref.IntRef().also { it.element = 60 }
        handler.post(CountdownTickRunnable(countdownRef, this))
    }

    /**
     * Polls the profile every 5 seconds while open; pollVerification closes it once verified.
     */
    private fun showVerificationDialog() {
        val token = ViewerAuthManager.getAuthToken() ?: return
        val email = ViewerAuthManager.getEmail() ?: ""

        val resendButton = MaterialButton(this).apply { text = getString(R.string.resend_verification) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.email_not_verified)
            .setMessage(getString(R.string.main_verify_dialog_message, email))
            .setView(resendButton)
            .setNegativeButton(R.string.close, null)
            .setOnDismissListener {
                pollTimer?.cancel()
                pollTimer = null
            }
            .create()

        resendButton.setOnClickListener {
            resendButton.isEnabled = false
            lifecycleScope.launch {
                resendVerificationWithCountdown(token, this@MainActivity, email, resendButton)
            }
        }
        dialog.show()

        // Cancelling a timer left from an earlier dialog keeps only one poll running.
        pollTimer?.cancel()
        pollTimer = Timer().apply {
            // The TimerTask runs on the timer's own thread. The first poll comes 5000 ms after
            // opening and then one every 5000 ms, each launched in lifecycleScope.
            schedule(object : TimerTask() {
                override fun run() {
                    lifecycleScope.launch { pollVerification(token, this@MainActivity, dialog) }
                }
            }, 5000L, 5000L)
        }
    }

    // ── Update check ─────────────────────────────────────────────────────────

    private fun checkForUpdate() {
        lifecycleScope.launch {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val response = ApiClient.service.checkAppUpdate(
                    currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt(),
                    currentVersionName = packageInfo.versionName ?: ""
                )
                // Only a successful response that also sets forceUpdate redirects; a missing name
                // or URL is passed as an empty string.
                if (response.success && response.forceUpdate) {
                    AppLogger.log("MainActivity", "Force update naar ${response.latestVersionName}")
                    ForceUpdateActivity.startForceUpdate(
                        this@MainActivity,
                        response.latestVersionName ?: "",
                        response.playStoreUrl ?: "",
                        response.downloadUrl ?: ""
                    )
                }
            } catch (e: Exception) {
                // Any failure, including no network, is only logged, so the screen stays usable
                // without the check.
                AppLogger.log("MainActivity", "Update check failed: ${e.message}")
            }
        }
    }

    /**
     * These wrappers let the helper classes call private members of the activity passed to them.
     */
    companion object {
        fun getHandler(activity: MainActivity): Handler = activity.handler

        fun callHideLoadingOverlay(activity: MainActivity) = activity.hideLoadingOverlay()

        fun callApplyLanguage(activity: MainActivity, language: String) = activity.applyLanguage(language)

        fun callShowToast(activity: MainActivity, message: String) = activity.showToast(message)

        fun callStartResendCountdown(activity: MainActivity) = activity.startResendCountdown()
    }
}
