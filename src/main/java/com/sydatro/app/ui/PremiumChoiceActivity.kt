/*
 * Lets the viewer unlock content, or extend a session, either by buying a premium option with
 * credits or by watching ads. onCreate reads the launch extras into fields and setupViews wires
 * the buttons and timers. A coroutine then checks for existing premium before it loads the priced
 * options. Rewarded ads are counted until rewardedAdsPerUnlock is reached; when no rewarded ad is
 * available the screen falls back to an interstitial, then to a no-ads notice with the smartlink
 * pages. A ten-second ad cooldown is stored in sydatro_prefs so a reopened screen continues it,
 * and results go back to the caller as a choice number or a time_text.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sydatro.app.R
import com.sydatro.app.ads.InterstitialAdManager
import com.sydatro.app.ads.RewardedAdManager
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.data.model.PremiumOption
import app.api.ApiClient
import app.device.DeviceFingerprint
import app.device.LocaleHelper
import logging.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Kiest tussen premium (credits) en advertenties om content te ontgrendelen of, met is_extend,
 * een sessie te verlengen.
 */
class PremiumChoiceActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PremiumChoice"
        /**
         * The pause after each rewarded ad before another can be started.
         */
        private const val AD_COOLDOWN_MS = 10_000L
    }

    /**
     * Sent as code_id for website content and as session_id for other types, in both the premium
     * purchase and the ad unlock.
     */
    private var codeId = 0
    private var websiteName = ""
    private var groupName: String? = null
    /**
     * Decides the title fallback and the choice between code_id and session_id. Without a
     * content_type extra, is_stream true gives "stream", and neither extra gives "website".
     */
    private var contentType = "website"
    /**
     * Above zero it switches the ad button to the rewarded path, unless UnlockInfoActivity opened
     * the screen; at zero a tap goes to the ad viewer instead.
     */
    private var rewardedAdMinutes = 0
    private var premiumContentType = "website"
    /**
     * Zero or less turns off the premium part: neither the premium check nor the pricing request
     * is made.
     */
    private var premiumContentId = 0
    private var isExtend = false
    /**
     * Used only when isExtend is set, as the session to extend or buy for.
     */
    private var sessionId = 0
    /**
     * Read as "yyyy-MM-dd HH:mm:ss"; when it is absent or unreadable the countdown row stays
     * hidden.
     */
    private var expiresAt: String? = null

    /** Opened by UnlockInfoActivity for a "choice" result. */
    private var fromUnlockInfo = false
    /**
     * True while a cooldown runs. It blocks onWatchAdClicked and keeps restoreAdButton from
     * re-enabling the button.
     */
    private var adCooldownActive = false
    /**
     * Counted only for this screen instance and never stored, so a reopened screen starts again
     * from zero.
     */
    private var rewardedAdsWatched = 0

    private lateinit var rewardedAdManager: RewardedAdManager
    private var adCooldownTimer: AdCooldownTimer? = null
    private var clockCountdownTimer: ClockCountdownTimer? = null
    private var hoursCountdownTimer: HoursCountdownTimer? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_choice)

        codeId = intent.getIntExtra("code_id", 0)
        websiteName = intent.getStringExtra("website_name") ?: ""
        groupName = intent.getStringExtra("group_name")
        // VerifyCodeCoroutine sends no content_type, only is_stream.
        contentType = intent.getStringExtra("content_type")
            ?: if (intent.getBooleanExtra("is_stream", false)) "stream" else "website"
        rewardedAdMinutes = intent.getIntExtra("rewarded_ad_minutes", 0)
        premiumContentType = intent.getStringExtra("premium_content_type") ?: "website"
        premiumContentId = intent.getIntExtra("premium_content_id", 0)
        isExtend = intent.getBooleanExtra("is_extend", false)
        sessionId = intent.getIntExtra("session_id", 0)
        expiresAt = intent.getStringExtra("expires_at")

        // UnlockInfoActivity starts this screen for a result; MySessionsActivity does too, but
        // with is_extend.
        fromUnlockInfo = callingActivity?.className == UnlockInfoActivity::class.java.name

        rewardedAdManager = RewardedAdManager.getInstance(this)

        setupViews()
        checkPremiumThenLoadPricing()
    }

    private fun setupViews() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Takes the first non-empty value of group name and website name, else a label for the
        // content type; with both names empty and type "app" the title is "App".
        findViewById<TextView>(R.id.txtContentName).text = groupName?.takeIf { it.isNotEmpty() }
            ?: websiteName.takeIf { it.isNotEmpty() }
            ?: when (contentType) {
                "stream" -> "Stream"
                "app" -> "App"
                else -> "Website"
            }

        // Extending: the time left of the session counts down until expires_at.
        if (isExtend) {
            // millisUntil gives 0 for a missing, unreadable or past time, and the countdown row
            // then stays hidden.
            val millisLeft = millisUntil(expiresAt)
            if (millisLeft > 0) {
                findViewById<View>(R.id.countdownRow).visibility = View.VISIBLE
                clockCountdownTimer = ClockCountdownTimer(millisLeft, this).also { it.start() }
            }
        }

        val btnWatchAd = findViewById<MaterialButton>(R.id.btnWatchAd)
        if (useRewardedAds()) {
            btnWatchAd.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
            updateRewardedProgress()
            // Preloads only when rewarded ads are available and none is ready yet, so the first
            // tap can show one at once.
            if (rewardedAdManager.isRewardedAdsAvailable() && !rewardedAdManager.isAdReady()) {
                rewardedAdManager.loadAd()
            }
        } else if (isExtend) {
            // The free ad viewer completes an unlock, it cannot extend a session.
            btnWatchAd.visibility = View.GONE
        }
        // The handler is set in every case; onWatchAdClicked itself picks between the rewarded
        // path and the ad viewer.
        btnWatchAd.setOnClickListener {
            onWatchAdClicked()
        }

        findViewById<MaterialButton>(R.id.btnSmartlinks).setOnClickListener {
            openAdViewer()
        }

        // Runs last, after the button has its label, because a resumed cooldown disables and dims
        // it.
        resumeAdCooldown()
    }

    /**
     * fromUnlockInfo depends on callingActivity, which is null unless the screen was started for a
     * result. So rewarded_ad_minutes 15 gives true from MySessionsActivity and false from
     * UnlockInfoActivity.
     */
    private fun useRewardedAds(): Boolean = !fromUnlockInfo && rewardedAdMinutes > 0

    // ---- Premium ----

    private fun checkPremiumThenLoadPricing() {
        if (premiumContentId <= 0) {
            AppLogger.log(TAG, "No valid content ID for premium (type=$premiumContentType, id=$premiumContentId)")
            return
        }
        // The premium check and the pricing request run one after the other in one coroutine; a
        // failed or skipped check does not stop the pricing from loading.
        lifecycleScope.launch {
            val token = ViewerAuthManager.getAuthToken()
            if (ViewerAuthManager.isLoggedIn() && token != null) {
                try {
                    val check = ApiClient.service.checkPremium(
                        ApiClient.buildAuthHeader(token), premiumContentType, premiumContentId
                    )
                    if (check.success && check.hasPremium) {
                        showActivePremium(check.expiresAt)
                    }
                } catch (e: Exception) {
                    AppLogger.log(TAG, "Premium check fout: ${e.message}")
                }
            }
            try {
                val response = ApiClient.service.getPremiumPricing(premiumContentType, premiumContentId)
                val options = response.options
                // Null or empty options leave the premium section hidden, the same as when the
                // server refuses.
                if (response.success && response.premiumAvailable && !options.isNullOrEmpty()) {
                    showPremiumOptions(options)
                } else {
                    AppLogger.log(TAG, "Premium niet beschikbaar: success=${response.success}, available=${response.premiumAvailable}")
                }
            } catch (e: Exception) {
                AppLogger.log(TAG, "Premium pricing fout: ${e.message}")
            }
        }
    }

    private fun showActivePremium(premiumExpiresAt: String?) {
        findViewById<View>(R.id.premiumActiveRow).visibility = View.VISIBLE
        val timeLeftView = findViewById<TextView>(R.id.txtPremiumTimeLeft)
        // A null expiry means lifetime premium: the text is replaced and no countdown starts.
        if (premiumExpiresAt == null) {
            findViewById<TextView>(R.id.txtPremiumActive).text = getString(R.string.choice_premium_lifetime)
            return
        }
        val millisLeft = millisUntil(premiumExpiresAt)
        // The old timer is cancelled first, so only one countdown runs if this is called again.
        hoursCountdownTimer?.cancel()
        hoursCountdownTimer = HoursCountdownTimer(millisLeft, timeLeftView, this).also { it.start() }
    }

    private fun showPremiumOptions(options: List<PremiumOption>) {
        val container = findViewById<LinearLayout>(R.id.premiumOptionsContainer)
        // Clearing first keeps the buttons from doubling when options are shown again.
        container.removeAllViews()
        for (option in options) {
            val button = MaterialButton(this).apply {
                // %.0f prints the credits with no decimals and rounds half up, so 12.5 shows as
                // 13.
                text = getString(R.string.choice_option, option.label, String.format("%.0f", option.credits))
                setOnClickListener { onPremiumOptionClicked(option) }
            }
            container.addView(
                button,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
        findViewById<View>(R.id.premiumSection).visibility = View.VISIBLE
    }

    private fun onPremiumOptionClicked(option: PremiumOption) {
        val token = ViewerAuthManager.getAuthToken()
        // Without a login the login screen opens and this screen stays, so the option must be
        // tapped again afterwards.
        if (!ViewerAuthManager.isLoggedIn() || token == null) {
            startActivity(Intent(this, ViewerLoginActivity::class.java))
            return
        }
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val body = mutableMapOf(
                    "content_type" to premiumContentType,
                    "content_id" to premiumContentId.toString(),
                    "duration" to option.duration
                )
                // The session bought for: the one extended, else this code's as the rewarded unlock names it.
                if (isExtend) {
                    // Extending session 42 sends session_id 42. A website code 7 sends code_id 7,
                    // and a stream code 7 sends session_id 7.
                    body["session_id"] = sessionId.toString()
                } else if (contentType == "website") {
                    body["code_id"] = codeId.toString()
                } else {
                    body["session_id"] = codeId.toString()
                }
                val response = ApiClient.service.premiumUnlock(ApiClient.buildAuthHeader(token), body)
                progress.visibility = View.GONE
                if (response.success) {
                    AppLogger.log(TAG, "Premium unlock gelukt: ${option.duration}")
                    // fromUnlockInfo is checked first, so that caller always gets choice 2. An
                    // extend caller gets the option label as time_text, and any other case goes to
                    // the session list.
                    when {
                        fromUnlockInfo -> {
                            setResult(RESULT_OK, Intent().putExtra("choice", 2))
                            finish()
                        }
                        isExtend -> {
                            setResult(RESULT_OK, Intent().putExtra("time_text", option.label))
                            finish()
                        }
                        else -> {
                            Toast.makeText(this@PremiumChoiceActivity, getString(R.string.reward_unlocked), Toast.LENGTH_LONG).show()
                            openMySessions()
                        }
                    }
                } else {
                    // The server's refusal (not enough credits, say) is shown as it is.
                    Toast.makeText(
                        this@PremiumChoiceActivity,
                        response.error ?: response.message ?: getString(R.string.error_generic),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: CancellationException) {
                // Rethrown so a coroutine cancelled with the activity ends without the error
                // toast.
                throw e
            } catch (e: Exception) {
                AppLogger.log(TAG, "Premium unlock fout: ${e.message}")
                progress.visibility = View.GONE
                Toast.makeText(this@PremiumChoiceActivity, getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---- Ads ----

    private fun onWatchAdClicked() {
        // Without rewarded ads this button acts like the smartlinks button.
        if (!useRewardedAds()) {
            openAdViewer()
            return
        }
        // Taps during a cooldown are ignored, with no message.
        if (adCooldownActive) return

        // The no-ads notice and the smartlinks button are hidden for a fresh attempt;
        // showNoAdsFallback shows them again if every ad path fails.
        findViewById<View>(R.id.txtNoAds).visibility = View.GONE
        findViewById<View>(R.id.btnSmartlinks).visibility = View.GONE
        // The session is passed only when extending and is null otherwise, along with the premium
        // content type and id.
        rewardedAdManager.setContentContext(if (isExtend) sessionId else null, premiumContentType, premiumContentId)

        if (!rewardedAdManager.isRewardedAdsAvailable()) {
            tryInterstitialFallback()
            return
        }

        val btnWatchAd = findViewById<MaterialButton>(R.id.btnWatchAd)
        btnWatchAd.isEnabled = false
        btnWatchAd.text = getString(R.string.reward_loading)

        if (rewardedAdManager.isAdReady()) {
            showRewardedAd()
        } else {
            val progress = findViewById<ProgressBar>(R.id.progressBar)
            progress.visibility = View.VISIBLE
            // Each callback switches to the UI thread before it touches views; a failed load goes
            // on to the interstitial fallback.
            rewardedAdManager.loadAd(object : RewardedAdManager.LoadCallback {
                override fun onAdLoaded(adSourceName: String) {
                    runOnUiThread {
                        progress.visibility = View.GONE
                        showRewardedAd()
                    }
                }

                override fun onAdFailedToLoad(error: String) {
                    runOnUiThread {
                        progress.visibility = View.GONE
                        tryInterstitialFallback()
                    }
                }
            })
        }
    }

    private fun showRewardedAd() {
        rewardedAdManager.showAd(this, object : RewardedAdManager.RewardCallback {
            override fun onRewardEarned(adSourceName: String) {
                AppLogger.log(TAG, "Rewarded ad reward earned from $adSourceName")
                runOnUiThread {
                    // Each reward is recorded, counted and followed by a cooldown before the
                    // threshold test. With rewardedAdsPerUnlock 3, the first two rewards restore
                    // the button, which stays disabled until the cooldown ends, and the third
                    // unlocks.
                    rewardedAdManager.recordAdViewed()
                    rewardedAdsWatched++
                    updateRewardedProgress()
                    startAdCooldown()
                    if (rewardedAdsWatched >= rewardedAdManager.rewardedAdsPerUnlock) {
                        unlockWithAdNetwork(adSourceName)
                    } else {
                        restoreAdButton()
                    }
                }
            }

            override fun onAdDismissed(rewarded: Boolean) {
                // A dismissal after a reward does nothing here, because onRewardEarned has already
                // handled it.
                if (!rewarded) {
                    runOnUiThread {
                        restoreAdButton()
                        Toast.makeText(this@PremiumChoiceActivity, getString(R.string.reward_ad_not_completed), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onAdError(error: String) {
                // No rewarded ad ready, or the rate limit is reached.
                AppLogger.log(TAG, "Rewarded ad error: $error")
                runOnUiThread {
                    tryInterstitialFallback()
                }
            }
        })
    }

    private fun tryInterstitialFallback() {
        val interstitialAdManager = InterstitialAdManager.getInstance(this)
        if (interstitialAdManager.isInterstitialEnabled()) {
            // The button stays disabled and the progress bar shows while the interstitial loads.
            findViewById<MaterialButton>(R.id.btnWatchAd).isEnabled = false
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            interstitialAdManager.loadAd(InterstitialFallbackCallback(this))
        } else {
            showNoAdsFallback()
        }
    }

    /**
     * Called by [InterstitialFallbackCallback] once the interstitial has loaded: shows it and, once
     * dismissed, unlocks with [adNetwork].
     */
    fun unlockViaInterstitial(adNetwork: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        InterstitialAdManager.getInstance(this).showAd(this, object : InterstitialAdManager.InterstitialCallback {
            override fun onInterstitialDismissed() {
                // An interstitial counts as one ad and unlocks at once, whatever
                // rewardedAdsPerUnlock is. When extending, this raised count is what extendSession
                // receives.
                rewardedAdsWatched++
                unlockWithAdNetwork(adNetwork)
            }

            override fun onInterstitialFailed() {
                showNoAdsFallback()
            }
        })
    }

    /**
     * Tells the viewer no ad is available and, when smartlinks are enabled, offers the smartlink
     * pages of [AdViewerActivity].
     */
    fun showNoAdsFallback() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        restoreAdButton()
        findViewById<View>(R.id.txtNoAds).visibility = View.VISIBLE
        // The smartlinks button is never offered when extending.
        if (rewardedAdManager.isSmartlinksEnabled() && !isExtend) {
            findViewById<View>(R.id.btnSmartlinks).visibility = View.VISIBLE
        }
    }

    /**
     * Unlocks as UnlockInfoActivity.unlockWithAdNetwork does or, when extending, extends the
     * session with the ads watched.
     */
    private fun unlockWithAdNetwork(adNetwork: String) {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.btnWatchAd).isEnabled = false
        lifecycleScope.launch {
            try {
                if (isExtend) {
                    // The extend request sends the stored visitor token, or an empty string when
                    // none is saved, and the number of ads watched on this screen.
                    val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
                    val visitorToken = prefs.getString("visitor_token", "") ?: ""
                    val deviceId = DeviceFingerprint.getDeviceId(this@PremiumChoiceActivity)
                    val response = ApiClient.service.extendSession(
                        sessionId, premiumContentType, visitorToken, rewardedAdsWatched, deviceId
                    )
                    progress.visibility = View.GONE
                    if (response.success) {
                        // The caller's time label is built from rewardedAdMinutes, not from the
                        // number of ads watched.
                        setResult(RESULT_OK, Intent().putExtra("time_text", getString(R.string.choice_minutes, rewardedAdMinutes)))
                        finish()
                    } else {
                        Toast.makeText(this@PremiumChoiceActivity, response.error ?: getString(R.string.reward_no_fill), Toast.LENGTH_LONG).show()
                        restoreAdButton()
                    }
                    // Returning here keeps the extend path from falling through to the unlock
                    // request.
                    return@launch
                }

                // Two identifiers are sent: the ANDROID_ID setting as device_fingerprint and
                // DeviceFingerprint's id as device_id.
                val deviceFingerprint = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                val params = mutableMapOf(
                    "mode" to "unlock",
                    "session_type" to contentType,
                    "ad_network" to adNetwork,
                    "device_fingerprint" to deviceFingerprint,
                    "device_id" to DeviceFingerprint.getDeviceId(this@PremiumChoiceActivity)
                )
                // Uses the same rule as the premium purchase for choosing code_id or session_id.
                if (contentType == "website") {
                    params["code_id"] = codeId.toString()
                } else {
                    params["session_id"] = codeId.toString()
                }
                val response = ApiClient.service.rewardedAdUnlock(params)
                progress.visibility = View.GONE
                if (response.success) {
                    Toast.makeText(this@PremiumChoiceActivity, getString(R.string.reward_unlocked), Toast.LENGTH_LONG).show()
                    openMySessions()
                } else {
                    Toast.makeText(this@PremiumChoiceActivity, response.error ?: getString(R.string.reward_no_fill), Toast.LENGTH_LONG).show()
                    restoreAdButton()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log(TAG, "Ad unlock API error: ${e.message}")
                progress.visibility = View.GONE
                // A thrown error shows the same no-fill message as a refusal that carries no error
                // text.
                Toast.makeText(this@PremiumChoiceActivity, getString(R.string.reward_no_fill), Toast.LENGTH_LONG).show()
                restoreAdButton()
            }
        }
    }

    private fun updateRewardedProgress() {
        val progressText = findViewById<TextView>(R.id.txtAdsProgress)
        // Shows the ads watched against the ads needed, for example 1 of 3.
        progressText.text = getString(R.string.choice_rewarded_progress, rewardedAdsWatched, rewardedAdManager.rewardedAdsPerUnlock)
        progressText.visibility = View.VISIBLE
    }

    /** Enables the ad button with its label again, unless a cooldown is running. */
    private fun restoreAdButton() {
        val btnWatchAd = findViewById<MaterialButton>(R.id.btnWatchAd)
        btnWatchAd.text = if (useRewardedAds()) getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
        else getString(R.string.choice_watch_ads)
        if (!adCooldownActive) {
            btnWatchAd.isEnabled = true
        }
    }

    // ---- Ad cooldown ----

    fun setAdCooldownFlag(active: Boolean) {
        adCooldownActive = active
    }

    private fun startAdCooldown() {
        // Stored as an absolute wall-clock time, so a later instance of the screen can work out
        // what remains.
        val until = System.currentTimeMillis() + AD_COOLDOWN_MS
        getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            .edit().putLong("ad_cooldown_until", until).apply()
        runAdCooldown(AD_COOLDOWN_MS)
    }

    /** A screen reopened during a cooldown continues it. */
    private fun resumeAdCooldown() {
        val until = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).getLong("ad_cooldown_until", 0)
        // Stored 10 s ahead and reopened 4 s later, left is 6000 and a six-second cooldown runs.
        // Nothing runs when left is zero or less, which includes when no value was ever stored.
        val left = until - System.currentTimeMillis()
        if (left > 0) {
            runAdCooldown(left)
        }
    }

    private fun runAdCooldown(millis: Long) {
        val btnWatchAd = findViewById<MaterialButton>(R.id.btnWatchAd)
        val cooldownText = findViewById<TextView>(R.id.txtAdCooldown)
        setAdCooldownFlag(true)
        btnWatchAd.isEnabled = false
        btnWatchAd.alpha = 0.5f
        cooldownText.visibility = View.VISIBLE
        // The old timer is cancelled, so a resumed cooldown and a new one never run side by side.
        adCooldownTimer?.cancel()
        adCooldownTimer = AdCooldownTimer(
            millis, cooldownText, this, getString(R.string.choice_cooldown_finished), btnWatchAd
        ).also { it.start() }
    }

    // ---- Navigation ----

    /**
     * The free path goes through UnlockInfoActivity, which leads on to the ad viewer. The starters
     * send the extras it reads (and a few more): they go on as they came, with the content type
     * derived above. Opened by UnlockInfoActivity itself, this answers choice 1 instead.
     */
    private fun openAdViewer() {
        if (fromUnlockInfo) {
            // Answers the caller with choice 1. The screen finishes in both branches.
            setResult(RESULT_OK, Intent().putExtra("choice", 1))
        } else {
            // putExtras copies every incoming extra, and content_type is then overwritten with the
            // derived value.
            startActivity(
                Intent(this, UnlockInfoActivity::class.java).putExtras(intent).putExtra("content_type", contentType)
            )
        }
        finish()
    }

    private fun openMySessions() {
        // CLEAR_TOP finishes any activities above an existing MySessionsActivity, so the back
        // stack ends at the session list.
        val intent = Intent(this, MySessionsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /** Milliseconds from now until a "yyyy-MM-dd HH:mm:ss" time; 0 when absent or unreadable. */
    private fun millisUntil(time: String?): Long {
        if (time.isNullOrEmpty()) return 0
        return try {
            // Parsed in the device's default time zone. A time 90 seconds ahead gives 90000, and a
            // past time gives 0 through coerceAtLeast.
            val target = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time) ?: return 0
            (target.time - Date().time).coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // All three timers are cancelled so none fires on a destroyed screen.
        adCooldownTimer?.cancel()
        clockCountdownTimer?.cancel()
        hoursCountdownTimer?.cancel()
    }
}
