/*
 * Sells credit packages either through Google Play Billing or through a Stripe checkout page
 * opened in a Custom Tab, and chooses between them by which package installed the app.
 * purchasePackage picks the route. The Play route stores a BillingClient in billingClient and the
 * chosen package in pendingPackage, launches the billing flow, and receives results in
 * purchasesUpdatedListener. That listener passes bought items to handlePurchase, which verifies
 * them with the server and then acknowledges and consumes them. queryProductPrices and
 * checkPendingPurchases each build their own short-lived client, and destroy ends the stored
 * client and cancels all coroutines, after which the instance cannot launch new work.
 */
package com.sydatro.app.data

import android.app.Activity
import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.sydatro.app.data.model.CreditPackage

import com.sydatro.app.R

import app.api.ApiClient

import logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PaymentManager(
    private val activity: Activity,
    private val onPurchaseComplete: (success: Boolean, message: String?) -> Unit
) {
    companion object {
        private const val TAG = "PaymentManager"

        /**
         * Returns Stripe whenever the installer check is false, and that includes the case where
         * the check threw and logged an error.
         */
        fun getPaymentProvider(context: Context): PaymentProvider {
            return if (isInstalledFromPlayStore(context)) {
                PaymentProvider.GOOGLE_PLAY
            } else {
                PaymentProvider.STRIPE
            }
        }

        /**
         * The suppression covers getInstallerPackageName, which is deprecated in newer Android API
         * levels.
         */
        @Suppress("DEPRECATION")
        fun isInstalledFromPlayStore(context: Context): Boolean {
            return try {
                val pm = context.packageManager
                val installer = pm.getInstallerPackageName(context.packageName)
                AppLogger.log(TAG, "Installer package: $installer")
                // A sideloaded or adb-installed app usually reports a null installer, which
                // matches neither name, so the app falls to the Stripe route.
                installer == "com.android.vending" || installer == "com.google.android.feedback"
            } catch (e: Exception) {
                AppLogger.log(TAG, "Kan installer niet detecteren: ${e.message}")
                false
            }
        }
    }

    enum class PaymentProvider {
        GOOGLE_PLAY,
        STRIPE
    }

    /**
     * Holds the package of the latest Play purchase so handlePurchase can send its product id to
     * the server. Only one package is tracked at a time, so a later purchase overwrites it.
     */
    private var pendingPackage: CreditPackage? = null

    /**
     * Client of the latest Play purchase, reused by queryAndLaunchPurchase, acknowledgePurchase
     * and consumePurchase. It is null until a Play purchase starts and again after destroy.
     */
    private var billingClient: BillingClient? = null

    /**
     * The Main dispatcher makes onPurchaseComplete run on the UI thread. SupervisorJob keeps one
     * failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This listener is shared by the purchase client and the client in checkPendingPurchases, so
     * purchases found by either one go through handlePurchase. An OK result with a null list calls
     * nothing.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                AppLogger.log(TAG, "Aankoop geannuleerd door gebruiker")
                onPurchaseComplete(false, activity.getString(R.string.purchaseCancelled))
            }
            else -> {
                AppLogger.log(TAG, "Aankoop fout: ${billingResult.debugMessage}")
                onPurchaseComplete(false, billingResult.debugMessage)
            }
        }
    }

    /**
     * Routing example: a Play Store install whose package has a null or empty googlePlayProductId
     * still goes to Stripe, while any non-Play install always goes to Stripe.
     */
    fun purchasePackage(pkg: CreditPackage) {
        val provider = getPaymentProvider(activity)
        AppLogger.log(TAG, "Betaalprovider: $provider voor pakket: ${pkg.name}")

        when (provider) {
            PaymentProvider.GOOGLE_PLAY -> {
                if (pkg.googlePlayProductId.isNullOrEmpty()) {
                    AppLogger.log(TAG, "Geen Google Play product ID, fallback naar Stripe")
                    purchaseViaStripe(pkg)
                } else {
                    purchaseViaGooglePlay(pkg)
                }
            }
            PaymentProvider.STRIPE -> {
                purchaseViaStripe(pkg)
            }
        }
    }

    /**
     * Queryt Google Play prijzen voor een lijst van product IDs.
     * Retourneert een Map van productId -> formatted price (b.v. "€3,99").
     */
    fun queryProductPrices(
        productIds: List<String>,
        onResult: (Map<String, String>) -> Unit
    ) {
        // An empty id list answers at once on the caller's thread and never opens a billing
        // connection.
        if (productIds.isEmpty()) {
            onResult(emptyMap())
            return
        }

        // This client is throwaway, so it is not stored in billingClient and is ended here once
        // the query finishes. Its listener does nothing because no purchase flow is launched on
        // it.
        val client = BillingClient.newBuilder(activity)
            .setListener { _, _ -> /* no-op */ }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryParams = productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }

                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(queryParams)
                        .build()

                    // Only products that come back with one-time offer details get an entry, so
                    // callers must handle ids missing from the map. A failed query yields an empty
                    // map.
                    client.queryProductDetailsAsync(params) { queryResult, productDetailsList ->
                        val priceMap = mutableMapOf<String, String>()
                        if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (detail in productDetailsList) {
                                val price = detail.oneTimePurchaseOfferDetails?.formattedPrice
                                if (price != null) {
                                    priceMap[detail.productId] = price
                                }
                            }
                        }
                        AppLogger.log(TAG, "Google Play prijzen opgehaald: $priceMap")
                        // Posting to the UI thread lets onResult touch views no matter which
                        // thread the billing callback runs on.
                        activity.runOnUiThread {
                            onResult(priceMap)
                        }
                        client.endConnection()
                    }
                } else {
                    AppLogger.log(TAG, "Kan Google Play prijzen niet ophalen: ${billingResult.debugMessage}")
                    activity.runOnUiThread {
                        onResult(emptyMap())
                    }
                    client.endConnection()
                }
            }

            // A dropped connection also reports an empty map, so callers see "no prices" rather
            // than an error.
            override fun onBillingServiceDisconnected() {
                AppLogger.log(TAG, "BillingClient voor prijzen verbinding verbroken")
                activity.runOnUiThread {
                    onResult(emptyMap())
                }
            }
        })
    }

    /**
     * Kaart betaling via Stripe checkout in Custom Tabs
     */
    private fun purchaseViaStripe(creditPackage: CreditPackage) {
        scope.launch {
            try {
                // Without an auth token the coroutine ends silently, and onPurchaseComplete is not
                // called.
                val token = ViewerAuthManager.getAuthToken() ?: return@launch
                val response = ApiClient.service.purchaseStripe(
                    authToken = ApiClient.buildAuthHeader(token),
                    request = mapOf("package_id" to creditPackage.id)
                )

                val checkoutUrl = response.checkoutUrl
                // A checkout counts as started only if the server reports success and also returns
                // a URL.
                if (response.success && checkoutUrl != null) {
                    val customTabsIntent = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                    customTabsIntent.launchUrl(activity, Uri.parse(checkoutUrl))
                    // Success is reported as soon as the checkout page opens, before any payment,
                    // so this callback does not confirm that credits were added.
                    onPurchaseComplete(true, null)
                } else {
                    val message = response.error ?: activity.getString(R.string.purchaseFailed)
                    onPurchaseComplete(false, message)
                }
            } catch (e: Exception) {
                AppLogger.log(TAG, "Stripe fout: ${e.message}")
                // The exception message is preferred, and the generic purchaseError text is used
                // only when the message is null.
                onPurchaseComplete(false, e.message ?: activity.getString(R.string.purchaseError))
            }
        }
    }

    /**
     * Aankoop via Google Play Store (binnenkant Play Store versie)
     */
    private fun purchaseViaGooglePlay(creditPackage: CreditPackage) {
        // The package is set before connecting because the listener that later reads it may fire
        // on any billing callback.
        pendingPackage = creditPackage

        // Each call builds a new client and replaces the field, so acknowledge and consume always
        // use the client of the most recent purchase.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    AppLogger.log(TAG, "BillingClient verbonden")
                    queryAndLaunchPurchase(creditPackage)
                } else {
                    AppLogger.log(TAG, "BillingClient fout: ${billingResult.debugMessage}")
                    AppLogger.log(TAG, "Fallback naar Stripe")
                    // A failed billing setup does not show an error. It retries the same package
                    // through Stripe instead.
                    purchaseViaStripe(creditPackage)
                }
            }

            // A disconnect is only logged. There is no retry and no callback, so an interrupted
            // flow leaves the caller without an outcome.
            override fun onBillingServiceDisconnected() {
                AppLogger.log(TAG, "BillingClient verbinding verbroken")
            }
        })
    }

    /**
     * The non-null assertion below holds because purchasePackage routes here only after checking
     * that the product id is not null or empty.
     */
    private fun queryAndLaunchPurchase(creditPackage: CreditPackage) {
        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(creditPackage.googlePlayProductId!!)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()

        billingClient?.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                // Only one product id was queried, so the first entry is the matching product.
                val productDetails = productDetailsList[0]
                AppLogger.log(TAG, "Product gevonden: ${productDetails.title}")

                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                // The outcome is not returned here. It arrives later in purchasesUpdatedListener.
                billingClient?.launchBillingFlow(activity, billingFlowParams)
            } else {
                AppLogger.log(TAG, "Product niet gevonden: ${creditPackage.googlePlayProductId}, fallback naar Stripe")
                // An unknown product or a failed query falls back to Stripe on the UI thread.
                activity.runOnUiThread { purchaseViaStripe(creditPackage) }
            }
        }
    }

    /**
     * Only PURCHASED and PENDING states are acted on. Any other state is ignored without a
     * callback.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            AppLogger.log(TAG, "Aankoop succesvol, verificatie met server...")

            scope.launch {
                try {
                    val token = ViewerAuthManager.getAuthToken() ?: return@launch
                    // The product id comes from pendingPackage rather than from the purchase
                    // itself. If the token or pendingPackage is missing, the coroutine returns
                    // without calling onPurchaseComplete.
                    val package_ = pendingPackage ?: return@launch

                    val response = ApiClient.service.purchaseGoogle(
                        authToken = ApiClient.buildAuthHeader(token),
                        request = mapOf(
                            "purchase_token" to purchase.purchaseToken,
                            "product_id" to (package_.googlePlayProductId ?: ""),
                            "order_id" to (purchase.orderId ?: "")
                        )
                    )

                    if (response.success) {
                        response.creditBalance?.let {
                            ViewerAuthManager.setCreditBalance(it.toDouble())
                        }
                        // If creditsAdded is missing, the success message shows 0 credits.
                        val creditsAdded = response.creditsAdded?.toInt() ?: 0
                        // The purchase is acknowledged only after the server accepts it. A failed
                        // verification leaves it unacknowledged, so checkPendingPurchases can find
                        // it and submit it again.
                        acknowledgePurchase(purchase)
                        onPurchaseComplete(true,
                            activity.getString(R.string.purchaseSuccessCredits, creditsAdded))
                    } else {
                        onPurchaseComplete(false, response.error ?: activity.getString(R.string.purchaseFailed))
                    }
                } catch (e: Exception) {
                    AppLogger.log(TAG, "Server verificatie fout: ${e.message}")
                    onPurchaseComplete(false, e.message ?: activity.getString(R.string.purchaseError))
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            AppLogger.log(TAG, "Aankoop in afwachting")
            // A pending purchase is reported as not successful, with the pending message. The
            // server is not contacted until it reaches PURCHASED.
            onPurchaseComplete(false, activity.getString(R.string.purchasePending))
        }
    }

    /**
     * Acknowledge happens first, and consume follows only after a successful acknowledge. An
     * already acknowledged purchase goes straight to consume. Both steps use the stored
     * billingClient, and nothing happens when it is null.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient?.acknowledgePurchase(params) { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    AppLogger.log(TAG, "Aankoop acknowledged")
                    consumePurchase(purchase)
                } else {
                    AppLogger.log(TAG, "Acknowledge fout: ${result.debugMessage}")
                }
            }
        } else {
            consumePurchase(purchase)
        }
    }

    /**
     * Consuming the purchase lets the same one-time product be bought again. The result is only
     * logged.
     */
    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient?.consumeAsync(consumeParams) { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                AppLogger.log(TAG, "Aankoop consumed (kan opnieuw gekocht worden)")
            } else {
                AppLogger.log(TAG, "Consume fout: ${result.debugMessage}")
            }
        }
    }

    /**
     * Controleer voor openstaande niet-afgeronde aankoop.
     */
    fun checkPendingPurchases() {
        // Returns early unless the app was installed through Play, because only Play purchases can
        // be left unfinished.
        if (getPaymentProvider(activity) != PaymentProvider.GOOGLE_PLAY) return

        // A separate client wired to the shared listener. It is not stored in billingClient.
        val client = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryUnacknowledgedPurchases(client)
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun queryUnacknowledgedPurchases(client: BillingClient) {
        try {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            // Only purchases that are PURCHASED and unacknowledged are processed again. PENDING
            // ones wait for a later check.
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            !purchase.isAcknowledged
                        ) {
                            AppLogger.log(TAG, "Niet-afgeronde aankoop gevonden, verwerken...")
                            handlePurchase(purchase)
                        }
                    }
                }
                // The connection ends after the loop, while the handlePurchase coroutines keep
                // running and acknowledge through the stored billingClient instead of this client.
                client.endConnection()
            }
        } catch (e: Exception) {
            AppLogger.log(TAG, "Fout bij ophalen pending purchases: ${e.message}")
            client.endConnection()
        }
    }

    /**
     * Cancelling the scope stops in-flight server calls, so their onPurchaseComplete callbacks
     * never fire. Any later launch on the cancelled scope does not run, so the instance should not
     * be reused.
     */
    fun destroy() {
        billingClient?.endConnection()
        billingClient = null
        scope.cancel()
    }
}
