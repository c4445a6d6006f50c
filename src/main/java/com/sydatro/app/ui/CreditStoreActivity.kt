/*
 * Shows the signed-in viewer's credit balance, the credit packages on offer and recent
 * transactions, and starts Google Play purchases. onCreate sends logged-out users to the login
 * screen. Otherwise it wires the buttons, calls loadBalance and creates a PaymentManager whose
 * callback shows a toast and reloads the balance. loadBalance fetches from ApiClient, caches the
 * balance in ViewerAuthManager, and rebuilds the package cards and transaction rows from the same
 * response. Package prices first show the formatted priceEur, then are overwritten by Play prices
 * once queryProductPrices answers; those prices are kept in productPrices, which the purchase
 * dialog reads as well.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonSyntaxException
import com.sydatro.app.R
import com.sydatro.app.data.PaymentManager
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.data.model.CreditPackage
import com.sydatro.app.data.model.CreditTransaction
import app.device.LocaleHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import logging.AppLogger

class CreditStoreActivity : AppCompatActivity() {

    /**
     * Set in onPause and checked in onStart, so the balance is fetched again only when the
     * activity returns after being paused, not on the first start, where onCreate already loads
     * it.
     */
    private var paused = false
    /**
     * Stays null if onCreate redirects to login, and is null again after onDestroy; every use goes
     * through ?. so calls made then do nothing.
     */
    private var paymentManager: PaymentManager? = null
    /**
     * Maps a Play product id to its price string; empty until a price query returns a non-empty
     * result, and both showPackages and showPurchaseDialog fall back to priceEur for ids missing
     * here.
     */
    private var productPrices: Map<String, String> = emptyMap()

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with the saved locale makes every getString in this activity
        // resolve in the chosen language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_store)

        // finish plus return stops setup, so no listeners, balance load or PaymentManager exist
        // for a logged-out user.
        if (!ViewerAuthManager.isLoggedIn()) {
            startActivity(Intent(this, ViewerLoginActivity::class.java))
            finish()
            return
        }

        setupClickListeners()
        loadBalance()

        // Initialize PaymentManager for Google Play billing
        paymentManager = PaymentManager(this) { success, message ->
            runOnUiThread {
                // A null message shows nothing even when success is true; only the success branch
                // also refetches the balance so the new credits appear.
                if (success && message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    loadBalance() // Refresh balance after successful purchase
                } else if (!success && message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Check any pending purchases
        paymentManager?.checkPendingPurchases()
    }

    override fun onDestroy() {
        // The manager is released before the reference is dropped so it is not left holding this
        // activity.
        paymentManager?.destroy()
        paymentManager = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see this deep link rather than
        // the launch intent.
        setIntent(intent)

        // Handle payment callback from deep link
        if (intent.data?.scheme == "sydatro" && intent.data?.host == "payment") {
            val success = intent.data?.getQueryParameter("success") == "true"
            val credits = intent.data?.getQueryParameter("credits")?.toIntOrNull() ?: 0

            if (success && credits > 0) {
                Toast.makeText(this, getString(R.string.purchase_added, credits), Toast.LENGTH_LONG).show()
                loadBalance()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onStart() {
        super.onStart()
        if (paused) {
            paused = false
            loadBalance()
        }
    }

    override fun onResume() {
        super.onResume()
        // Fills the header from values cached in ViewerAuthManager without a network call;
        // loadBalance overwrites the balance text later when its request finishes.
        updateBalanceViews()
    }

    private fun setupClickListeners() {
        // Back
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Logout
        findViewById<View>(R.id.btn_logout).setOnClickListener {
            // Sign-out only happens after confirmation; Cancel passes a null listener, so it just
            // closes the dialog.
            AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_confirmation)
                .setPositiveButton(R.string.logout) { _, _ ->
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    // Signs out of Google and clears the local session, then finish closes the
                    // store without opening the login screen.
                    GoogleSignIn.getClient(this, gso).signOut()
                    ViewerAuthManager.clearSession()
                    Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show()
                    finish()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        // Earn credits
        val btnEarnCredits = findViewById<View>(R.id.btn_earn_credits)
        btnEarnCredits.setOnClickListener { EarnCreditsActivity.start(this) }

        // Hide "Earn Credits" when offerwall is disabled
        val offerwallEnabled = getSharedPreferences("sydatro_prefs", MODE_PRIVATE)
            .getBoolean("tapjoy_enabled", false)
        // Both the saved offerwall flag (false when never stored) and a logged-in session are
        // needed to show the button.
        btnEarnCredits.visibility = if (offerwallEnabled && ViewerAuthManager.isLoggedIn()) View.VISIBLE else View.GONE

        updateBalanceViews()
    }

    private fun updateBalanceViews() {
        findViewById<TextView>(R.id.store_name).text = ViewerAuthManager.getDisplayName()
        findViewById<TextView>(R.id.store_email).text = ViewerAuthManager.getEmail()
        // %.0f rounds to a whole number, for example a balance of 12.6 shows as 13.
        findViewById<TextView>(R.id.balance_value).text = String.format("%.0f", ViewerAuthManager.getCreditBalance())
    }

    private fun loadBalance() {
        val loadingIndicator = findViewById<ProgressBar>(R.id.loading_indicator)
        loadingIndicator.visibility = View.VISIBLE

        // lifecycleScope cancels this request when the activity is destroyed, so no views are
        // touched afterwards.
        lifecycleScope.launch {
            try {
                val token = ViewerAuthManager.getAuthToken()
                // With no token nothing is requested or shown; the finally block still hides the
                // spinner.
                if (token != null) {
                    val response = ApiClient.service
                        .getBalance(ApiClient.buildAuthHeader(token))

                    if (response.success) {
                        // Storing the balance keeps the cache that updateBalanceViews reads in
                        // step with the server.
                        ViewerAuthManager.setCreditBalance(response.creditBalance)
                        findViewById<TextView>(R.id.balance_value).text = String.format("%.0f", response.creditBalance)

                        response.packages?.let { showPackages(it) }
                        response.recentTransactions?.let { showTransactions(it) }
                    } else {
                        // Show specific error message
                        val errorMsg = response.error ?: getString(R.string.no_credit_packages)
                        Toast.makeText(this@CreditStoreActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported to the user
                // as an error.
                throw e
            } catch (e: Exception) {
                AppLogger.e("CreditStore", "ERROR: ${e.message}")
                e.printStackTrace()
                // Checks run in order: a message containing both phrases counts as a connection
                // failure, and a JsonSyntaxException is only recognised when its message has
                // neither phrase.
                val errorMsg = when {
                    e.message?.contains("Failed to connect", true) == true -> getString(R.string.cannot_connect_server)
                    e.message?.contains("timeout", true) == true -> getString(R.string.connection_timeout)
                    e is JsonSyntaxException -> getString(R.string.invalid_server_response)
                    else -> getString(R.string.error_prefix, e.message ?: getString(R.string.unknown_error))
                }
                Toast.makeText(this@CreditStoreActivity, errorMsg, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, server error and exception alike, so the spinner never stays
                // visible after a request ends.
                loadingIndicator.visibility = View.GONE
            }
        }
    }
    private fun showPackages(packages: List<CreditPackage>) {
        val packagesList = findViewById<LinearLayout>(R.id.packages_list)
        // Clearing first makes each reload replace the cards instead of appending a second set.
        packagesList.removeAllViews()

        // Check if installed from Play Store and query dynamic prices
        val isPlayStore = PaymentManager.isInstalledFromPlayStore(this)
        // Packages without a product id, or with an empty one, are left out of the Play price
        // query.
        val productIds = packages.mapNotNull { it.googlePlayProductId }.filter { it.isNotEmpty() }

        if (isPlayStore && productIds.isNotEmpty()) {
            // The answer can arrive after the cards below are built, so it is applied by finding
            // the existing price views rather than by rebuilding the list.
            paymentManager?.queryProductPrices(productIds) { prices ->
                if (prices.isNotEmpty()) {
                    productPrices = prices
                    // Update displayed prices
                    for (i in 0 until packagesList.childCount) {
                        val cardView = packagesList.getChildAt(i) as? MaterialCardView ?: continue
                        // Relies on the layout built below: each card's first child is the
                        // horizontal row, and the price is the only direct TextView child there
                        // with a String tag.
                        val linearLayout = cardView.getChildAt(0) as? LinearLayout ?: continue
                        for (j in 0 until linearLayout.childCount) {
                            val child = linearLayout.getChildAt(j)
                            if (child is TextView) {
                                // Views with no tag or a non-String tag are skipped, so only price
                                // labels are touched.
                                val tag = child.tag as? String ?: continue
                                prices[tag]?.let { child.text = it }
                            }
                        }
                    }
                }
            }
        }

        packages.forEach { cp ->
            val card = MaterialCardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dpToPx(12) }
                radius = dpToPx(12).toFloat()
                cardElevation = dpToPx(4).toFloat()
                // Popular packages get the purple background and, further down, a blue 2dp stroke
                // and a star next to the name.
                setCardBackgroundColor(if (cp.isPopular) ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_accent_purple) else ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_card_bg))
                isClickable = true
                isFocusable = true
                val outValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                // The theme's selectable background is used as foreground so the card shows touch
                // feedback over its colour.
                foreground = ContextCompat.getDrawable(this@CreditStoreActivity, outValue.resourceId)
            }

            val content = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            }

            // Coin icon
            content.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(40), dpToPx(40))
                setImageResource(R.drawable.ic_coin)
                setColorFilter(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_text_primary))
            })

            // Credit info
            val infoLayout = LinearLayout(this).apply {
                // Zero width with weight 1 lets the info column take the spare space, pushing the
                // price to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dpToPx(12) }
                orientation = LinearLayout.VERTICAL
            }

            infoLayout.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@CreditStoreActivity).apply {
                    text = cp.name
                    textSize = 16f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_text_primary))
                })
                if (cp.isPopular) {
                    addView(TextView(this@CreditStoreActivity).apply {
                        text = "⭐"
                        textSize = 14f
                        setPadding(dpToPx(6), 0, 0, 0)
                    })
                }
            })

            // For 100 credits with 20 bonus this reads "100 <credits label> + 20 <bonus label>";
            // toInt drops any fraction, and a bonus of 0 adds nothing.
            val bonusText = if (cp.bonusCredits > 0) " + ${cp.bonusCredits.toInt()} ${getString(R.string.bonus_label)}" else ""
            infoLayout.addView(TextView(this@CreditStoreActivity).apply {
                text = "${cp.credits.toInt()} ${getString(R.string.credits_label)}$bonusText"
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_text_secondary))
            })

            content.addView(infoLayout)

            // Price — use dynamic price from Google Play if available
            val displayPrice = cp.googlePlayProductId?.let { productId ->
                if (productId.isNotEmpty() && productPrices.containsKey(productId)) {
                    productPrices[productId]!!
                } else {
                    "$${"%.2f".format(cp.priceEur)}"
                }
            } ?: "$${"%.2f".format(cp.priceEur)}"

            content.addView(TextView(this@CreditStoreActivity).apply {
                text = displayPrice
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_text_primary))
                // The product id tag is the key that the price callback above matches; it is null
                // for packages without an id, which are then never updated.
                tag = cp.googlePlayProductId // Store for price updates
            })

            card.addView(content)
            // A tap opens a confirmation dialog; the purchase itself only starts from its Buy
            // button.
            card.setOnClickListener { showPurchaseDialog(cp) }

            if (cp.isPopular) {
                card.strokeColor = ContextCompat.getColor(this, R.color.cl_accent_blue)
                card.strokeWidth = dpToPx(2)
            }

            packagesList.addView(card)
        }
    }

    private fun startPurchase(cp: CreditPackage) {
        val loading = findViewById<ProgressBar>(R.id.loading_indicator)
        loading.visibility = View.VISIBLE

        // The purchase outcome is reported through the callback passed to PaymentManager in
        // onCreate, which shows the message and reloads the balance.
        paymentManager?.purchasePackage(cp)

        loading.visibility = View.GONE
    }

    private fun showPurchaseDialog(cp: CreditPackage) {
        val totalCredits = cp.totalCredits.toInt()
        // Uses the same price choice as the card, so the dialog matches the price shown once Play
        // prices have arrived.
        val priceDisplay = if (!cp.googlePlayProductId.isNullOrEmpty() && productPrices.containsKey(cp.googlePlayProductId)) {
            productPrices[cp.googlePlayProductId]!!
        } else {
            "$${"%.2f".format(cp.priceEur)}"
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.purchase_dialog_title))
            .setMessage(getString(R.string.purchase_dialog_message, totalCredits, priceDisplay))
            .setPositiveButton(getString(R.string.btn_buy)) { _, _ -> startPurchase(cp) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showTransactions(transactions: List<CreditTransaction>) {
        // An empty list returns before the title is shown or old rows are cleared, so whatever was
        // displayed before stays.
        if (transactions.isEmpty()) return

        findViewById<TextView>(R.id.tv_transactions_title).visibility = View.VISIBLE
        val container = findViewById<LinearLayout>(R.id.transactions_list)
        container.removeAllViews()

        // Only the first ten entries in the order the server sent them are shown, each followed by
        // a 1dp divider.
        transactions.take(10).forEach { t ->
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10))
            }

            // Unknown types get a plain bullet, so new server types still render.
            val icon = when (t.type) {
                "purchase" -> "💰"
                "spend" -> "🔓"
                "bonus" -> "🎁"
                "refund" -> "↩️"
                else -> "•"
            }

            item.addView(TextView(this).apply {
                text = icon
                textSize = 18f
            })

            item.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dpToPx(10) }
                // Falls back to the type string when there is no description.
                text = t.description ?: t.type
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_text_primary))
                maxLines = 1
            })

            // Negative amounts already carry a minus from toInt, for example -5.0 shows "-5" in
            // red; zero shows "0" in green with no sign.
            val sign = if (t.amount > 0) "+" else ""
            item.addView(TextView(this).apply {
                text = "$sign${t.amount.toInt()}"
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(if (t.amount >= 0) ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_green) else ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_red))
            })

            container.addView(item)
            container.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1))
                setBackgroundColor(ContextCompat.getColor(this@CreditStoreActivity, R.color.cl_divider))
            })
        }
    }

    /**
     * Truncates rather than rounds, for example 12dp at density 2.625 is 31.5, giving 31px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
