/*
 * Shows an info screen before unlocking a website, stream or app, then routes the user to ads,
 * premium or a rewarded-ad unlock. It reads its unlock parameters from the launching intent into
 * fields and renders the name, session duration, ad count and an optional extra-time card.
 * Continue opens the premium choice screen when a background premium check succeeded, and
 * otherwise goes straight to the ad viewer. The premium choice result then leads to the ad viewer
 * or the sessions list. A rewarded-ad button loads and shows an ad; on reward it calls the unlock
 * API and jumps to the sessions list. The banner is loaded on every resume and released on pause
 * and destroy.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sydatro.app.R
import com.sydatro.app.ads.BannerAdManager
import com.sydatro.app.ads.RewardedAdManager
import app.api.ApiClient
import app.device.LocaleHelper
import logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class UnlockInfoActivity : AppCompatActivity() {

    private var codeId = 0
    private var websiteId = 0
    private var streamId = 0
    private var websiteName = ""
    private var groupName: String? = null
    private var websiteDomain = ""
    private var contentType = "website" // website, stream, app
    private var unlockUrl = ""
    private var smartlinkUrl = ""
    /**
     * Filled in onCreate from the smartlink_urls extra; when that extra is absent, it falls back
     * to a one-element list holding smartlinkUrl.
     */
    private var smartlinkUrls = listOf<String>()
    private var smartlinkId = 0
    /**
     * These defaults match the defaults passed to getIntExtra in onCreate, so the values are the
     * same whether or not onCreate has run.
     */
    private var adsCount = 5
    private var adsViewed = 0
    private var isSameDevice = false
    private var isStream = false
    private var sessionDurationMinutes = 60
    private var extraTimeEnabled = false
    private var extraTimePerAdSeconds = 0
    private var extraTimeMaxSeconds = 0
    private var rewardedAdMinutes = 0 // 0 = disabled
    /**
     * Only checkPremiumAvailability sets this to true, after its network call returns. Until then,
     * a tap on Continue goes to the ad viewer rather than to the premium choice.
     */
    private var premiumAvailable = false

    private lateinit var rewardedAdManager: RewardedAdManager
    /**
     * Stays null until the first onResume, so the safe calls in onPause and onDestroy do nothing
     * before a banner manager exists.
     */
    private var bannerAdManager: BannerAdManager? = null

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Results from PremiumChoiceActivity come back to
     * handleChoiceResult.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleChoiceResult(result)
    }

    /**
     * Wraps the base context with the saved locale, so getString and the layout use that language
     * instead of the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock_info)

        codeId = intent.getIntExtra("code_id", 0)
        websiteId = intent.getIntExtra("website_id", 0)
        streamId = intent.getIntExtra("stream_id", 0)
        websiteName = intent.getStringExtra("website_name") ?: ""
        groupName = intent.getStringExtra("group_name")
        websiteDomain = intent.getStringExtra("website_domain") ?: ""
        contentType = intent.getStringExtra("content_type") ?: "website"
        unlockUrl = intent.getStringExtra("unlock_url") ?: ""
        smartlinkUrl = intent.getStringExtra("smartlink_url") ?: ""
        // getStringArrayListExtra returns null when the key is missing, which triggers the
        // single-URL fallback.
        smartlinkUrls = intent.getStringArrayListExtra("smartlink_urls") ?: listOf(smartlinkUrl)
        smartlinkId = intent.getIntExtra("smartlink_id", 0)
        adsCount = intent.getIntExtra("ads_count", 5)
        adsViewed = intent.getIntExtra("ads_viewed", 0)
        isSameDevice = intent.getBooleanExtra("is_same_device", false)
        isStream = intent.getBooleanExtra("is_stream", false)
        sessionDurationMinutes = intent.getIntExtra("session_duration_minutes", 60)
        extraTimeEnabled = intent.getBooleanExtra("extra_time_enabled", false)
        extraTimePerAdSeconds = intent.getIntExtra("extra_time_per_ad_seconds", 0)
        extraTimeMaxSeconds = intent.getIntExtra("extra_time_max_seconds", 0)
        rewardedAdMinutes = intent.getIntExtra("rewarded_ad_minutes", 0)

        // Must be assigned before setupViews, which reads rewardedAdManager when it decides
        // whether to show the rewarded button.
        rewardedAdManager = RewardedAdManager.getInstance(this)

        setupViews()
    }

    private fun setupViews() {
        // Back button
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackClicked()
        }

        // Website name
        findViewById<TextView>(R.id.mTxtWebsite).text = groupName?.takeIf { it.isNotEmpty() }
            ?: websiteName.takeIf { it.isNotEmpty() }
            ?: when (contentType) {
                "stream" -> "Stream"
                "app" -> "App"
                else -> "Website"
            }

        // Duration text
        findViewById<TextView>(R.id.mTxtDuration).text = getString(R.string.info_duration, sessionDurationMinutes)

        // Ads progress text
        findViewById<TextView>(R.id.mTxtAdsProgress).text = getString(R.string.info_ads_progress, adsCount)

        // Show extra time card if enabled
        val cardExtraTime = findViewById<CardView>(R.id.cardExtraTime)
        // Both conditions must hold. With extraTimeEnabled true but extraTimePerAdSeconds 0, the
        // card stays hidden.
        if (extraTimeEnabled && extraTimePerAdSeconds > 0) {
            cardExtraTime.visibility = View.VISIBLE
            // Up to one decimal: 90 seconds shows 1.5 minutes, and 30 seconds 0.5.
            val minutesPerAd = DecimalFormat("0.#").format(extraTimePerAdSeconds / 60.0)
            findViewById<TextView>(R.id.mTxtExtraTime).text =
                getString(R.string.info_extra_time, minutesPerAd)
        } else {
            cardExtraTime.visibility = View.GONE
        }

        // Continue button
        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            onContinueClicked()
        }

        // Premium button
        val btnPremium = findViewById<MaterialButton>(R.id.btnPremium)
        btnPremium.setOnClickListener {
            onPremiumClicked()
        }

        // Rewarded ad button
        val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
        // The button is shown only when the intent gives a positive minute count and the manager
        // reports rewarded ads as available. Otherwise it is hidden and gets no click listener.
        if (rewardedAdMinutes > 0) {
            if (rewardedAdManager.isRewardedAdsAvailable()) {
                btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                btnRewarded.visibility = View.VISIBLE
                btnRewarded.setOnClickListener {
                    onRewardedClicked()
                }
                // Preload if not already loaded
                if (!rewardedAdManager.isAdReady()) {
                    rewardedAdManager.loadAd()
                }
            } else {
                btnRewarded.visibility = View.GONE
            }
        } else {
            btnRewarded.visibility = View.GONE
        }

        // Check if premium is available for this content
        checkPremiumAvailability()
    }

    /**
     * Picks the content type in this order: stream when isStream and streamId is positive, group
     * when groupName is non-empty, otherwise website. Both stream and group take their ID from
     * streamId. Example: isStream false, groupName set and streamId 0 gives group with ID 0, so
     * the method returns early and the premium button stays in its layout state.
     */
    private fun checkPremiumAvailability() {
        // Determine content type and ID for premium check
        val contentTypeStr = when {
            isStream && streamId > 0 -> "stream"
            !groupName.isNullOrEmpty() -> "group"
            else -> "website"
        }

        val contentIdToUse = when (contentTypeStr) {
            "stream" -> streamId
            "group" -> streamId
            else -> websiteId
        }

        if (contentIdToUse <= 0) {
            AppLogger.log("UnlockInfo", "No valid content ID for premium check (type=$contentTypeStr, id=$contentIdToUse)")
            return
        }

        AppLogger.log("UnlockInfo", "Checking premium availability: type=$contentTypeStr, id=$contentIdToUse")

        // The request runs in lifecycleScope, so it is tied to this activity's lifecycle. The view
        // is updated from the coroutine after the suspend call returns.
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getPremiumPricing(contentTypeStr, contentIdToUse)
                
                // All three conditions are needed. A response with premiumAvailable true but null
                // or empty options does not enable premium. Nothing in this method hides the
                // button again.
                if (response.success && response.premiumAvailable && response.options?.isNotEmpty() == true) {
                    premiumAvailable = true
                    findViewById<MaterialButton>(R.id.btnPremium).visibility = View.VISIBLE
                    AppLogger.log("UnlockInfo", "Premium beschikbaar: ${response.options?.size ?: 0} opties")
                } else {
                    AppLogger.log("UnlockInfo", "Premium niet beschikbaar: success=${response.success}, available=${response.premiumAvailable}, options=${response.options?.size ?: 0}")
                }
            } catch (e: Exception) {
                AppLogger.log("UnlockInfo", "Premium check fout: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Fetches the banner manager each time the screen resumes. When no banner is available, or the
     * layout has no container, the container is hidden instead of being loaded.
     */
    private fun updateBannerAd() {
        bannerAdManager = BannerAdManager.getInstance(this)
        val bannerContainer = findViewById<FrameLayout>(R.id.bannerAdContainer)

        if (bannerAdManager?.isBannerAvailable() == true && bannerContainer != null) {
            bannerAdManager?.loadBanner(this, bannerContainer)
        } else {
            bannerContainer?.visibility = View.GONE
        }
    }

    /**
     * Forwards almost all intent state to PremiumChoiceActivity. It is launched through
     * resultLauncher and this activity is not finished, so the choice returns to
     * handleChoiceResult.
     */
    private fun openPremiumChoice() {
        val intent = Intent(this, PremiumChoiceActivity::class.java).apply {
            putExtra("code_id", codeId)
            putExtra("website_id", websiteId)
            putExtra("stream_id", streamId)
            putExtra("website_name", websiteName)
            putExtra("group_name", groupName)
            putExtra("website_domain", websiteDomain)
            putExtra("content_type", contentType)
            putExtra("is_stream", isStream)
            putExtra("ads_count", adsCount)
            putExtra("session_duration_minutes", sessionDurationMinutes)
            // Pass content info for premium check
            putExtra("premium_content_type", if (isStream) "stream" else "website")
            putExtra("premium_content_id", if (isStream) streamId else websiteId)
            putExtra("smartlink_url", smartlinkUrl)
            putStringArrayListExtra("smartlink_urls", ArrayList(smartlinkUrls))
            putExtra("smartlink_id", smartlinkId)
            putExtra("ads_viewed", adsViewed)
            putExtra("unlock_url", unlockUrl)
            putExtra("is_same_device", isSameDevice)
            // Pass extra time config
            putExtra("extra_time_enabled", extraTimeEnabled)
            putExtra("extra_time_per_ad_seconds", extraTimePerAdSeconds)
            putExtra("extra_time_max_seconds", extraTimeMaxSeconds)
        }
        resultLauncher.launch(intent)
    }

    /**
     * Handle result from PremiumChoiceActivity.
     * On RESULT_OK, choice 1 opens the ad viewer and choice 2
     * goes directly to MySessionsActivity.
     */
    private fun handleChoiceResult(result: ActivityResult) {
        // Any result other than RESULT_OK, such as the user backing out, leaves the user on this
        // screen unchanged.
        if (result.resultCode == RESULT_OK) {
            // A missing result intent or a missing choice extra both default to 1, so the user
            // watches ads. Choices other than 1 and 2 are ignored.
            val choice = result.data?.getIntExtra("choice", 1)
                ?: 1

            if (choice == 1) {
                // Watch ads
                openAdViewer()
            } else if (choice == 2) {
                val nextIntent = Intent(this, MySessionsActivity::class.java).apply {
                    // CLEAR_TOP brings an existing sessions screen to the front and removes the
                    // activities above it. Finishing this activity keeps back navigation from
                    // returning here.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(nextIntent)
                finish()
            }
        }
    }

    private fun onBackClicked() {
        // Going through the dispatcher lets any registered back callbacks run; otherwise the
        // default finishes the activity.
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onContinueClicked() {
        continueToNext()
    }

    private fun onPremiumClicked() {
        openPremiumChoice()
    }

    private fun onRewardedClicked() {
        loadAndShowRewardedAd()
    }

    /**
     * Disables the rewarded button and shows a loading label while it works. Each failure path
     * re-enables the button and restores its label, so a repeat tap cannot start a second load.
     */
    private fun loadAndShowRewardedAd() {
        val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
        val progress = findViewById<ProgressBar>(R.id.progressBar)

        // Only website uses websiteId. Both stream and app pass streamId as the content ID.
        val contentId = if (contentType == "website") websiteId else streamId
        rewardedAdManager.setContentContext(null, contentType, contentId)

        btnRewarded.isEnabled = false
        btnRewarded.text = getString(R.string.reward_loading)

        if (rewardedAdManager.isAdReady()) {
            showRewardedAd()
        } else {
            progress.visibility = View.VISIBLE
            // The callbacks are wrapped in runOnUiThread because the manager may call them off the
            // main thread, and they touch views.
            rewardedAdManager.loadAd(object : RewardedAdManager.LoadCallback {
                override fun onAdLoaded(adNetwork: String) {
                    runOnUiThread {
                        progress.visibility = View.GONE
                        showRewardedAd()
                    }
                }

                override fun onAdFailedToLoad(message: String) {
                    runOnUiThread {
                        progress.visibility = View.GONE
                        btnRewarded.isEnabled = true
                        btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                        Toast.makeText(this@UnlockInfoActivity, getString(R.string.reward_ad_load_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * The button is re-enabled only when the ad is dismissed without a reward or fails. After a
     * reward it stays disabled while unlockWithAdNetwork runs, and that method re-enables it if
     * the unlock fails.
     */
    private fun showRewardedAd() {
        rewardedAdManager.showAd(this, object : RewardedAdManager.RewardCallback {
            override fun onRewardEarned(adNetwork: String) {
                AppLogger.log("UnlockInfo", "Rewarded ad reward earned from $adNetwork")
                unlockWithAdNetwork(adNetwork)
            }

            override fun onAdDismissed(rewarded: Boolean) {
                if (!rewarded) {
                    runOnUiThread {
                        val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
                        btnRewarded.isEnabled = true
                        btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                        Toast.makeText(this@UnlockInfoActivity, getString(R.string.reward_ad_not_completed), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onAdError(message: String) {
                runOnUiThread {
                    val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
                    btnRewarded.isEnabled = true
                    btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                    Toast.makeText(this@UnlockInfoActivity, getString(R.string.reward_no_fill), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Sends the unlock request with the reward's ad network and the device's ANDROID_ID as the
     * fingerprint. On success the user goes to the sessions list and this activity finishes; on
     * failure a toast is shown and the rewarded button is restored.
     */
    private fun unlockWithAdNetwork(adNetwork: String) {
        lifecycleScope.launch {
            try {
                val deviceFingerprint = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                val params = mutableMapOf(
                    "mode" to "unlock",
                    "session_type" to contentType,
                    "ad_network" to adNetwork,
                    "device_fingerprint" to deviceFingerprint
                )

                // The same codeId value is sent as code_id for websites and as session_id for
                // every other content type.
                if (contentType == "website") {
                    params["code_id"] = codeId.toString()
                } else {
                    params["session_id"] = codeId.toString()
                }

                val response = ApiClient.service.rewardedAdUnlock(params)

                if (response.success) {
                    runOnUiThread {
                        Toast.makeText(this@UnlockInfoActivity, getString(R.string.reward_unlocked), Toast.LENGTH_LONG).show()

                        val intent = Intent(this@UnlockInfoActivity, MySessionsActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        // Uses the server's error text when it is present, and otherwise falls
                        // back to the generic no-fill message.
                        val errorMsg = response.error ?: getString(R.string.reward_no_fill)
                        Toast.makeText(this@UnlockInfoActivity, errorMsg, Toast.LENGTH_LONG).show()
                        val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
                        btnRewarded.isEnabled = true
                        btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log("UnlockInfo", "Rewarded ad unlock API error: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this@UnlockInfoActivity, getString(R.string.reward_no_fill), Toast.LENGTH_LONG).show()
                    val btnRewarded = findViewById<MaterialButton>(R.id.btnRewardedAd)
                    btnRewarded.isEnabled = true
                    btnRewarded.text = getString(R.string.reward_btn_unlock_minutes, rewardedAdMinutes)
                }
            }
        }
    }

    /**
     * Hands all unlock state to AdViewerActivity and then finishes this screen, so pressing back
     * in the ad viewer does not return here.
     */
    private fun openAdViewer() {
        val intent = Intent(this, AdViewerActivity::class.java).apply {
            putExtra("code_id", codeId)
            putExtra("website_id", websiteId)
            putExtra("stream_id", streamId)
            putExtra("website_name", websiteName)
            putExtra("website_domain", websiteDomain)
            putExtra("content_type", contentType)
            putExtra("unlock_url", unlockUrl)
            putExtra("smartlink_url", smartlinkUrl)
            putStringArrayListExtra("smartlink_urls", ArrayList(smartlinkUrls))
            putExtra("smartlink_id", smartlinkId)
            putExtra("ads_count", adsCount)
            putExtra("ads_viewed", adsViewed)
            putExtra("is_same_device", isSameDevice)
            putExtra("is_stream", isStream)
            putExtra("session_duration_minutes", sessionDurationMinutes)
            // Pass extra time config to AdViewer
            putExtra("extra_time_enabled", extraTimeEnabled)
            putExtra("extra_time_per_ad_seconds", extraTimePerAdSeconds)
            putExtra("extra_time_max_seconds", extraTimeMaxSeconds)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Continue button: opens PremiumChoice when premium is available,
     * otherwise opens the AdViewer directly.
     */
    private fun continueToNext() {
        // Depends on the asynchronous premium check. Its outcome changes if Continue is tapped
        // before the check's response arrives.
        if (premiumAvailable) {
            openPremiumChoice()
        } else {
            openAdViewer()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the banner container while the screen is not visible. onResume calls
        // updateBannerAd again to reload it.
        bannerAdManager?.releaseContainer()
    }

    override fun onResume() {
        super.onResume()
        updateBannerAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the container once more at destroy. The null-safe call covers an activity
        // destroyed before its first resume.
        bannerAdManager?.releaseContainer()
    }
}
