/*
 * Shows one smartlink page in a WebView per required ad, counts each loaded page, and once the
 * count is reached either offers extra time or completes the unlock with the server. onCreate
 * reads the Intent extras, then shows the first page or fetches the links first. Each page is
 * counted at most once through currentPageCounted, and the Next button leads to showNextPage,
 * openExtraTime or completeUnlock. Pages shown after ExtraTimeActivity asks for more count in
 * extraAdsViewed, and that count is the one sent on completion. A successful completion stores any
 * returned visitor token and opens MySessionsActivity.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sydatro.app.R
import app.api.ApiClient
import app.device.DeviceFingerprint
import app.device.DeviceIpProvider
import app.device.LocaleHelper
import logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Toont de smartlink-pagina's één voor één in een WebView en voltooit daarna de ontgrendeling.
 */
class AdViewerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AdViewer"
    }

    /**
     * Passed as the first argument to getSmartlinks and to both completion calls.
     */
    private var codeId = 0
    private var websiteName = ""
    private var contentType = "website"
    private var smartlinkUrl = ""
    private var smartlinkUrls = listOf<String>()
    /**
     * The number of pages required; it defaults to 5, and Next only leaves the pages once
     * adsViewed reaches it.
     */
    private var adsCount = 5
    private var adsViewed = 0
    private var isStream = false
    private var sessionDurationMinutes = 60
    private var extraTimeEnabled = false
    private var extraTimePerAdSeconds = 0
    private var extraTimeMaxSeconds = 0

    /**
     * Non-empty smartlink URLs in display order; pageIndex counts every page shown, extra ones
     * included, and keeps growing past the list size.
     */
    private var urls = listOf<String>()
    private var pageIndex = 0
    /** Whether the page on screen has been counted; true while no page is shown. */
    private var currentPageCounted = true
    /** The page on screen was asked for through ExtraTimeActivity. */
    private var showingExtraAd = false
    private var extraAdsViewed = 0

    private lateinit var webView: WebView

    /**
     * Registered in a field initializer because registration has to happen before the activity is
     * started.
     */
    private val extraTimeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleExtraTimeResult(result)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context in the saved locale before any resources are read, so strings
        // appear in the chosen language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_viewer)

        codeId = intent.getIntExtra("code_id", 0)
        websiteName = intent.getStringExtra("website_name") ?: ""
        contentType = intent.getStringExtra("content_type") ?: "website"
        smartlinkUrl = intent.getStringExtra("smartlink_url") ?: ""
        // Without a list extra, the single smartlink_url becomes a one-item list; if that URL is
        // empty, it is filtered out below and loadSmartlinks runs.
        smartlinkUrls = intent.getStringArrayListExtra("smartlink_urls") ?: listOf(smartlinkUrl)
        adsCount = intent.getIntExtra("ads_count", 5)
        adsViewed = intent.getIntExtra("ads_viewed", 0)
        isStream = intent.getBooleanExtra("is_stream", false)
        sessionDurationMinutes = intent.getIntExtra("session_duration_minutes", 60)
        extraTimeEnabled = intent.getBooleanExtra("extra_time_enabled", false)
        extraTimePerAdSeconds = intent.getIntExtra("extra_time_per_ad_seconds", 0)
        extraTimeMaxSeconds = intent.getIntExtra("extra_time_max_seconds", 0)

        webView = findViewById(R.id.adWebView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                onPageViewed()
            }
        }

        findViewById<MaterialButton>(R.id.btnNextAd).setOnClickListener {
            onNextClicked()
        }
        findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
            completeUnlock()
        }

        // Shows adsViewed of adsCount from the start; this can be above 0 when ads_viewed was
        // passed in.
        updateProgress()

        urls = smartlinkUrls.filter { it.isNotEmpty() }
        if (urls.isEmpty()) {
            loadSmartlinks()
        } else {
            showNextPage()
        }
    }

    private fun visitorToken(): String =
        getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).getString("visitor_token", "") ?: ""

    /** No smartlink came with the starter: they are asked for from the server. */
    private fun loadSmartlinks() {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // codeId goes out as session_id, with contentType as session_type.
                val response = ApiClient.service.getSmartlinks(codeId, contentType, visitorToken())
                progress.visibility = View.GONE
                // Empty URLs are dropped and a missing list counts as empty; if nothing remains,
                // even a success reply shows the no-fill message.
                urls = response.smartlinkUrls.orEmpty().filter { it.isNotEmpty() }
                if (response.success && urls.isNotEmpty()) {
                    showNextPage()
                } else {
                    showError(response.error ?: getString(R.string.reward_no_fill))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log(TAG, "Smartlinks ophalen fout: ${e.message}")
                progress.visibility = View.GONE
                showError(getString(R.string.reward_no_fill))
            }
        }
    }

    /** Shows the next smartlink page; with fewer pages than ads, the pages repeat. */
    private fun showNextPage() {
        // The modulo cycles through the list: with 2 URLs and 5 ads, the pages go 1, 2, 1, 2, 1.
        val url = urls[pageIndex % urls.size]
        pageIndex++
        currentPageCounted = false
        // Next stays disabled until onPageViewed counts this page, so a page cannot be skipped
        // before it finishes loading.
        findViewById<MaterialButton>(R.id.btnNextAd).isEnabled = false
        AppLogger.log(TAG, "Smartlink pagina $pageIndex laden")
        webView.loadUrl(url)
    }

    /** Each page counts once, however often it reports finished loading (redirects). */
    private fun onPageViewed() {
        if (currentPageCounted) return
        currentPageCounted = true
        // Once set, showingExtraAd stays true, so every page after the first extra one is counted
        // in extraAdsViewed.
        if (showingExtraAd) {
            extraAdsViewed++
        } else {
            adsViewed++
        }
        updateProgress()
        val btnNext = findViewById<MaterialButton>(R.id.btnNextAd)
        // After the required count, Next becomes Continue and clicking it goes to extra time or to
        // completion.
        btnNext.text = if (adsViewed < adsCount) getString(R.string.ad_viewer_next) else getString(R.string.btn_continue)
        btnNext.isEnabled = true
    }

    private fun updateProgress() {
        findViewById<TextView>(R.id.txtAdsProgress).text = getString(R.string.ad_viewer_progress, adsViewed, adsCount)
        val bar = findViewById<ProgressBar>(R.id.adsProgressBar)
        bar.max = adsCount
        bar.progress = adsViewed
    }

    private fun onNextClicked() {
        when {
            adsViewed < adsCount -> showNextPage()
            extraTimeEnabled -> openExtraTime()
            else -> completeUnlock()
        }
    }

    private fun earnedTimeSeconds(): Int {
        // For example, 3 extra ads at 60 seconds each earn 180 seconds; a maximum of 120 caps that
        // at 120, and a maximum of 0 means no cap.
        val earned = extraAdsViewed * extraTimePerAdSeconds
        return if (extraTimeMaxSeconds > 0) earned.coerceAtMost(extraTimeMaxSeconds) else earned
    }

    private fun openExtraTime() {
        val intent = Intent(this, ExtraTimeActivity::class.java).apply {
            // takeIf sends null instead of an empty name.
            putExtra("content_name", websiteName.takeIf { it.isNotEmpty() })
            putExtra("session_minutes", sessionDurationMinutes)
            putExtra("extra_time_per_ad_seconds", extraTimePerAdSeconds)
            putExtra("extra_time_max_seconds", extraTimeMaxSeconds)
            putExtra("earned_time_seconds", earnedTimeSeconds())
        }
        extraTimeLauncher.launch(intent)
    }

    /** Action 1 shows one more page as an extra ad; action 2 completes the unlock. */
    private fun handleExtraTimeResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        // A result with no action extra counts as 2 and completes; any other value does nothing,
        // and a result other than OK returns at once.
        when (result.data?.getIntExtra("action", 2)) {
            1 -> {
                showingExtraAd = true
                showNextPage()
            }
            2 -> completeUnlock()
        }
    }

    /**
     * completeUnlock for website and legacy codes, completeStreamUnlock for streams. A refused
     * completion shows the error with a retry button.
     */
    private fun completeUnlock() {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        // Hides any earlier error and the retry button, and disables Next, so neither can start
        // another request while this one runs.
        findViewById<View>(R.id.txtError).visibility = View.GONE
        findViewById<View>(R.id.btnRetry).visibility = View.GONE
        findViewById<MaterialButton>(R.id.btnNextAd).isEnabled = false

        lifecycleScope.launch {
            try {
                // ANDROID_ID is sent as the fingerprint, beside the separate id from
                // DeviceFingerprint.
                val deviceFingerprint = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                val deviceId = DeviceFingerprint.getDeviceId(this@AdViewerActivity)
                val response = if (isStream) {
                    ApiClient.service.completeStreamUnlock(
                        codeId, deviceFingerprint, extraAdsViewed, deviceId, visitorToken()
                    )
                } else {
                    // The address the server sees is preferred; the device's own address is used
                    // when that reply fails or has none, and an exception here goes to the catch
                    // below.
                    val ipResponse = ApiClient.service.getMyPublicIp()
                    val clientIp = if (ipResponse.success && !ipResponse.ipAddress.isNullOrEmpty()) {
                        ipResponse.ipAddress
                    } else {
                        DeviceIpProvider.getLocalIpAddress()
                    }
                    ApiClient.service.completeUnlock(codeId, deviceFingerprint, extraAdsViewed, deviceId, clientIp)
                }
                progress.visibility = View.GONE

                if (response.success) {
                    // A returned visitor token replaces the stored one, so later calls that read
                    // it send the new token.
                    response.visitorToken?.let { token ->
                        getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
                            .edit().putString("visitor_token", token).apply()
                    }
                    AppLogger.log(TAG, "Ontgrendeling voltooid (extra ads: $extraAdsViewed)")
                    Toast.makeText(this@AdViewerActivity, getString(R.string.reward_unlocked), Toast.LENGTH_LONG).show()
                    val intent = Intent(this@AdViewerActivity, MySessionsActivity::class.java).apply {
                        // CLEAR_TOP removes the screens above an existing MySessionsActivity
                        // instead of stacking a new copy on top.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                    finish()
                } else {
                    AppLogger.log(TAG, "Ontgrendeling geweigerd: ${response.error}")
                    // The retry button shown here calls completeUnlock again with the same counts.
                    showCompleteError(response.error ?: getString(R.string.ad_viewer_complete_failed))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log(TAG, "Ontgrendeling fout: ${e.message}")
                progress.visibility = View.GONE
                showCompleteError(getString(R.string.ad_viewer_complete_failed))
            }
        }
    }

    private fun showError(message: String) {
        val errorText = findViewById<TextView>(R.id.txtError)
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    private fun showCompleteError(message: String) {
        showError(message)
        findViewById<View>(R.id.btnRetry).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // The WebView is destroyed before super so that its page stops and its resources are
        // released along with the activity.
        webView.destroy()
        super.onDestroy()
    }
}
