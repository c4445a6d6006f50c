/*
 * Runs CreditStoreActivity against TestServer with a viewer logged in before every test. The
 * helpers wait for the loading indicator to hide, flatten a view tree into its texts, confirm the
 * latest AlertDialog, and buy a package by tapping its card and confirming. Server state is
 * checked through ApiClient with the viewer's auth header: the balance, Stripe checkouts marked
 * paid with payCheckout, and spends. The tests cover the listing, error toasts, a checkout opened
 * as a custom tab, the Play billing fallback, and logout.
 */
package com.sydatro.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import app.api.ApiClient
import com.google.android.gms.auth.api.signin.TestGoogleSignIn
import com.sydatro.app.*
import com.sydatro.app.data.ViewerAuthManager
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CreditStoreActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter, so it builds the header from whichever token is saved at the time; it throws if
    // none is saved.
    private val auth get() = ApiClient.buildAuthHeader(ViewerAuthManager.getAuthToken()!!)

    @Before
    fun freshServerAndLogin() {
        // Restarting the server before each test resets balances to the seed's 25 credits.
        TestServer.start()
        ApiClient.init(app)
        val r = runBlocking { ApiClient.service.viewerLogin(mapOf("email" to "viewer@example.com", "password" to "secret123")) }
        ViewerAuthManager.saveSession(r.authToken!!, r.viewerId!!, r.email, r.name, r.creditBalance, r.emailVerified)
    }

    private fun serverBalance() = runBlocking { ApiClient.service.getBalance(auth) }.creditBalance

    private fun open() = Robolectric.buildActivity(CreditStoreActivity::class.java).setup()
        .also { c -> waitFor { c.get().findViewById<View>(R.id.loading_indicator).visibility == View.GONE } }

    private fun CreditStoreActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Collects texts depth-first in child order; views that are neither TextView nor ViewGroup add
    // nothing.
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun confirm(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Idling lets the positive button's action run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    /** Taps a package card and confirms; returns the dialog's message and the opened intent. */
    private fun CreditStoreActivity.buy(index: Int): Pair<String, Intent> {
        findViewById<LinearLayout>(R.id.packages_list).getChildAt(index).performClick()
        val message = confirm()
        // The checkout intent is started only after the server answers, so the test waits for it.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return message to shadowOf(this).nextStartedActivity
    }

    @Test
    fun showsBalancePackagesWithPopularMarkedAndLastTenTransactions() {
        // Eleven paid Starter checkouts of 50 credits, then a spend of 10: 25 + 550 - 10 = 565.
        // Those are twelve transactions, of which the screen lists ten.
        repeat(11) {
            val checkout = runBlocking { ApiClient.service.purchaseStripe(auth, mapOf("package_id" to 1)) }
            TestServer.server.payCheckout(checkout.sessionId)
        }
        val spend = mapOf("content_type" to "website", "content_id" to "11", "duration" to "24h")
        runBlocking { ApiClient.service.premiumUnlock(auth, spend) }
        val activity = open().get()

        assertEquals("565", activity.text(R.id.balance_value))
        val packages = activity.findViewById<LinearLayout>(R.id.packages_list)
        assertEquals(listOf("Starter", "50 credits", "$4.99"), texts(packages.getChildAt(0)))
        // Only the popular package has the star, placed between its name and credits, and its
        // bonus is added to the credits text.
        assertEquals(listOf("Value", "⭐", "120 credits + 20 bonus", "$9.99"), texts(packages.getChildAt(1)))

        val rows = activity.findViewById<LinearLayout>(R.id.transactions_list)
        // Each row is followed by a divider view, so the row of index n sits at child 2n.
        assertEquals(20, rows.childCount) // ten rows, each with its divider
        // The newest transaction comes first, so the spend heads the list and the purchases
        // follow.
        assertEquals(listOf("🔓", "Premium 24 hours: Demo News", "-10"), texts(rows.getChildAt(0)))
        assertEquals(listOf("💰", "Purchased Starter", "+50"), texts(rows.getChildAt(2)))
    }

    @Test
    fun serverAndConnectionErrorsAreShown() {
        // The server rejects the bogus token, and its error text is shown unchanged as a toast.
        ViewerAuthManager.saveSession("bogus", 7, null, null, 0.0, false)
        open()
        assertEquals("Not logged in: missing or invalid token", ShadowToast.getTextOfLatestToast())

        // Nothing listens on port 1, so the connection is refused; ApiClient.init is called again
        // so that the new base URL is used.
        System.setProperty("api.base.url", "http://127.0.0.1:1/")
        ApiClient.init(app)
        open()
        assertEquals(app.getString(R.string.cannot_connect_server), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buyingOpensUnpaidStripeCheckoutAndReturnLinkShowsCreditsAdded() {
        val controller = open()
        val (message, tab) = controller.get().buy(0)
        assertEquals("Buy 50 credits for $4.99?", message)
        // The custom tabs session extra shows the checkout was opened as a custom tab and not as a
        // plain browser intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertTrue(tab.dataString!!.startsWith(TestServer.server.url() + "checkout/"))
        // The balance stays at 25 until the checkout is paid.
        assertEquals(25.0, serverBalance(), 0.0)

        // The checkout id is the last path segment of the URL that was opened.
        assertTrue(TestServer.server.payCheckout(tab.data!!.lastPathSegment))
        // Delivering the return link as a new intent shows the added-credits toast and reloads the
        // balance: 25 + 50 = 75.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sydatro://payment?success=true&credits=50")))
        assertEquals(app.getString(R.string.purchase_added, 50), ShadowToast.getTextOfLatestToast())
        waitFor { controller.get().text(R.id.balance_value) == "75" }
    }

    @Test
    fun playInstallTriesBillingThenFallsBackToStripeAndNothingIsPaid() {
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val activity = open().get()
        // Logs are cleared so that only those from this purchase are checked.
        ShadowLog.clear()
        val (_, tab) = activity.buy(1)
        val logs = ShadowLog.getLogsForTag("PaymentManager").map { it.msg }
        // Billing is unavailable under Robolectric, so the purchase falls back to Stripe; nothing
        // is paid, and the balance stays 25.
        assertTrue(logs.toString(), logs.contains("BillingClient fout: Billing service unavailable on device."))
        assertTrue(tab.dataString!!.startsWith(TestServer.server.url() + "checkout/"))
        assertEquals(25.0, serverBalance(), 0.0)
    }

    @Test
    fun logoutSignsOutOfGoogleAndLoggedOutViewerIsSentToLogin() {
        val before = TestGoogleSignIn.signOuts
        val activity = open().get()
        activity.findViewById<View>(R.id.btn_logout).performClick()
        confirm()
        assertEquals(before + 1, TestGoogleSignIn.signOuts)
        assertFalse(ViewerAuthManager.isLoggedIn())
        assertTrue(activity.isFinishing)

        // A store opened while logged out sends the viewer to ViewerLoginActivity and finishes
        // itself.
        val again = Robolectric.buildActivity(CreditStoreActivity::class.java).setup().get()
        assertEquals(ViewerLoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }
}
