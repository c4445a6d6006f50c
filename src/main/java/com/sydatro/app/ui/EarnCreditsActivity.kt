/*
 * Shows a Tapjoy offerwall so a logged-in viewer can earn credits, and keeps the shown credit
 * balance in step with the server. onCreate sends logged-out users to the login screen. Otherwise
 * it fetches the SDK key and placement name from the server, connects the Tapjoy SDK or reuses an
 * existing connection, sets the viewer's user id and requests the placement content. Three
 * containers (loading, error and offerwall) are switched along the way, and showError is the
 * common failure exit. The connected flag decides whether Retry only re-requests content or starts
 * again from the settings fetch, and the balance is refreshed on every resume and after the
 * offerwall is dismissed.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.Tapjoy
import com.sydatro.app.R
import com.sydatro.app.data.ViewerAuthManager
import kotlinx.coroutines.launch
import app.api.ApiClient
import app.device.LocaleHelper
import logging.AppLogger

/**
 * Earn Credits — toont de Tapjoy offerwall zodat viewers credits kunnen verdienen.
 *
 * Flow:
 * 1. Fetch Tapjoy SDK key van server
 * 2. Initialiseer Tapjoy SDK
 * 3. Toon offerwall placement
 */
class EarnCreditsActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts the screen without extras; the activity loads everything it needs itself.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, EarnCreditsActivity::class.java))
        }
    }

    /**
     * Set only after the server returns an enabled, non-blank key; connectTapjoy does nothing
     * while it is null.
     */
    private var sdkKey: String? = null
    /**
     * Fallback placement, kept when the server sends a blank name.
     */
    private var placementName = "offerwall_unit"
    /**
     * True once the SDK reports a connection; the Retry button reads it to skip the settings
     * fetch.
     */
    private var connected = false

    /**
     * Wraps the base context with the saved locale, so resources resolve in the chosen language
     * before any view is inflated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earn_credits)

        // Checked before listeners are set, so a logged-out user is sent to login and this screen
        // closes without any network call.
        if (!ViewerAuthManager.isLoggedIn()) {
            startActivity(Intent(this, ViewerLoginActivity::class.java))
            finish()
            return
        }

        setupClickListeners()
        fetchTapjoySettings()
    }

    /**
     * Also runs right after onCreate, so the balance is fetched on first start and again whenever
     * the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        // Update credits balance
        refreshBalance()
    }

    /**
     * Fetch Tapjoy SDK key en placement naam van de server.
     */
    private fun fetchTapjoySettings() {
        // Resets the screen to its loading state; Reload, and Retry when not connected, also start
        // here.
        val loading = findViewById<View>(R.id.loadingContainer)
        val error = findViewById<View>(R.id.errorContainer)
        val offerwall = findViewById<View>(R.id.offerwallContainer)

        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        offerwall.visibility = View.GONE

        val token = ViewerAuthManager.getAuthToken()
        // Without a token no request can be authorised, so the error is shown at once.
        if (token == null) {
            showError(getString(R.string.earn_credits_not_available))
            return
        }

        // Tied to the activity lifecycle, so the request is cancelled if the screen is destroyed.
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getTapjoySettings(ApiClient.buildAuthHeader(token))

                // All three must hold; a successful response with Tapjoy disabled or an empty key
                // is shown as unavailable, not as a connection error.
                if (response.success && response.tapjoyEnabled && response.tapjoySdkKey.isNotBlank()) {
                    sdkKey = response.tapjoySdkKey
                    placementName = response.tapjoyPlacementName.ifBlank { "offerwall_unit" }
                    connectTapjoy()
                } else {
                    loading.visibility = View.GONE
                    showError(getString(R.string.earn_credits_unavailable))
                }
            } catch (e: Exception) {
                // Network or parsing failures land here and use the connection-failed message,
                // which differs from the unavailable message above.
                loading.visibility = View.GONE
                AppLogger.log("Tapjoy", "Fout bij ophalen settings: ${e.message}")
                showError(getString(R.string.earn_credits_connection_failed))
            }
        }
    }

    /**
     * Initialiseer Tapjoy SDK en toon offerwall.
     */
    private fun connectTapjoy() {
        // Returns early if called before the settings have arrived.
        val key = sdkKey ?: return

        // The SDK connection can outlive this activity, so on a later visit the connect step is
        // skipped and only the user id is set again.
        if (Tapjoy.isConnected()) {
            connected = true
            // Builds the id from the prefix plus the viewer id, e.g. 42 gives "viewer-42", and
            // sets it before content is requested.
            Tapjoy.setUserID("viewer-${ViewerAuthManager.getViewerId()}", null)
            requestOfferwall()
            return
        }

        // Only the first 10 characters of the key go to the log.
        AppLogger.log("Tapjoy", "Connecting with SDK key: ${key.take(10)}...")

        // Uses the application context, which lives longer than this activity.
        Tapjoy.connect(applicationContext, key, null, object : TJConnectListener {
            override fun onConnectSuccess() {
                connected = true
                AppLogger.log("Tapjoy", "Connected successfully")
                Tapjoy.setUserID("viewer-${ViewerAuthManager.getViewerId()}", null)
                // The listener's thread is not assumed, so every UI change from these callbacks is
                // posted with runOnUiThread.
                runOnUiThread { requestOfferwall() }
            }

            override fun onConnectFailure(code: Int, message: String?) {
                connected = false
                AppLogger.log("Tapjoy", "Connection failed: code=$code, message=$message")
                runOnUiThread {
                    showError(getString(R.string.earn_credits_connection_failed))
                }
            }

            // Warnings are only logged; the flow waits for success or failure.
            override fun onConnectWarning(code: Int, message: String?) {
                AppLogger.log("Tapjoy", "Connect warning: code=$code, message=$message")
            }
        })
    }

    /**
     * Vraag offerwall content op.
     */
    private fun requestOfferwall() {
        // Hides any earlier error before asking for content; Retry comes straight here when
        // already connected.
        val loading = findViewById<View>(R.id.loadingContainer)
        loading.visibility = View.VISIBLE
        findViewById<View>(R.id.errorContainer).visibility = View.GONE

        // A new placement is built on each call, so every Retry makes a fresh request.
        val placement = TJPlacement(this, placementName, object : TJPlacementListener {
            override fun onRequestSuccess(placement: TJPlacement?) {
                // A success without content shows no error and reveals the offerwall container
                // instead.
                if (placement != null && placement.isContentAvailable) {
                    runOnUiThread {
                        loading.visibility = View.GONE
                        placement.showContent()
                    }
                } else {
                    AppLogger.log("Tapjoy", "Offerwall request success but no content available")
                    runOnUiThread {
                        loading.visibility = View.GONE
                        findViewById<View>(R.id.offerwallContainer).visibility = View.VISIBLE
                    }
                }
            }

            override fun onRequestFailure(placement: TJPlacement?, error: TJError?) {
                AppLogger.log("Tapjoy", "Offerwall request failed: ${error?.message}")
                runOnUiThread {
                    loading.visibility = View.GONE
                    showError(getString(R.string.earn_credits_connection_failed))
                }
            }

            override fun onContentReady(placement: TJPlacement?) {
                AppLogger.log("Tapjoy", "Offerwall content ready")
            }

            override fun onContentShow(placement: TJPlacement?) {
                AppLogger.log("Tapjoy", "Offerwall shown")
            }

            override fun onContentDismiss(placement: TJPlacement?) {
                AppLogger.log("Tapjoy", "Offerwall dismissed")
                // Refresh balance na dismiss
                runOnUiThread { refreshBalance() }
            }

            // Purchase and reward requests are only logged; credits change on screen only through
            // refreshBalance.
            override fun onPurchaseRequest(placement: TJPlacement?, request: TJActionRequest?, productId: String?) {
                AppLogger.log("Tapjoy", "Purchase request: $productId")
            }

            override fun onRewardRequest(
                placement: TJPlacement?,
                request: TJActionRequest?,
                itemId: String?,
                quantity: Int
            ) {
                AppLogger.log("Tapjoy", "Reward request: itemId=$itemId, quantity=$quantity")
            }

            override fun onClick(placement: TJPlacement?) {
                AppLogger.log("Tapjoy", "Offerwall clicked")
            }
        })

        placement.requestContent()
    }

    /**
     * Refresh het credits balance na offerwall interactie.
     */
    private fun refreshBalance() {
        // Skipped silently without a token; on failure the error is logged and the old balance
        // stays on screen.
        val token = ViewerAuthManager.getAuthToken() ?: return
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getBalance(ApiClient.buildAuthHeader(token))
                // The cached balance is stored first because updateBalanceText reads it from
                // ViewerAuthManager.
                if (response.success) {
                    ViewerAuthManager.setCreditBalance(response.creditBalance)
                    updateBalanceText()
                }
            } catch (e: Exception) {
                AppLogger.log("Tapjoy", "Fout bij refreshen balance: ${e.message}")
            }
        }
    }

    private fun setupClickListeners() {
        findViewById<View>(R.id.btnBack).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Retry resumes at the step that failed: a content request when connected, the full
        // settings fetch otherwise.
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            if (connected) {
                requestOfferwall()
            } else {
                fetchTapjoySettings()
            }
        }

        findViewById<View>(R.id.btnReload).setOnClickListener {
            fetchTapjoySettings()
        }

        // Both purchase buttons are hidden, so this screen only offers earning.
        findViewById<View>(R.id.btnBuyCredits).visibility = View.GONE
        findViewById<View>(R.id.btnOneTime).visibility = View.GONE

        // Shows the cached balance at once, before any refresh from the server.
        updateBalanceText()
    }

    /**
     * Hides the loading view and puts the message in the error container.
     */
    private fun showError(message: String) {
        val loading = findViewById<View>(R.id.loadingContainer)
        val error = findViewById<View>(R.id.errorContainer)
        loading.visibility = View.GONE
        error.visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorMessage).text = message
    }

    private fun updateBalanceText() {
        val balanceText = findViewById<TextView>(R.id.currentBalance)
        val balance = ViewerAuthManager.getCreditBalance()
        // Rounds to whole credits with no decimals, e.g. 12.6 shows as "13".
        balanceText.text = String.format("%.0f", balance)
    }
}
