/*
 * Checks EarnCreditsActivity's offerwall flow with TestTapjoy, whose flags decide whether
 * connecting fails and whether content stays showing. Each open restarts TestServer with a seed
 * built around the given Tapjoy settings, logs in viewer 7 with 25 credits, and creates the
 * activity. The tests cover the user id passed on connect, the balance refresh once content is
 * dismissed, the unavailable message for disabled or keyless settings, and a retry after a failed
 * connect. TestTapjoy is reset before and after every test so that its flags do not carry over.
 */
package com.sydatro.app.ui

import android.view.View
import android.widget.TextView
import app.api.ApiClient
import com.sydatro.app.*
import com.sydatro.app.data.ViewerAuthManager
import com.tapjoy.TestTapjoy
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class EarnCreditsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun resetTapjoy() = TestTapjoy.reset()

    /** Serves [tapjoy] as the offerwall settings, logs the viewer (id 7) in and opens the screen. */
    private fun open(tapjoy: String = """{"tapjoy_enabled": true, "tapjoy_sdk_key": "sdk-key-123"}"""): EarnCreditsActivity {
        // Viewer 7 starts with 25 credits, and package 1 gives 50; the tests' balance numbers come
        // from these.
        TestServer.start("""{"viewers": [{"id": 7, "email": "v@example.com", "password": "pw", "credit_balance": 25}],
            "credit_packages": [{"id": 1, "name": "Starter", "credits": 50}], "tapjoy": $tapjoy}""")
        ApiClient.init(app)
        val r = runBlocking { ApiClient.service.viewerLogin(mapOf("email" to "v@example.com", "password" to "pw")) }
        ViewerAuthManager.saveSession(r.authToken!!, r.viewerId!!, r.email, r.name, r.creditBalance, r.emailVerified)
        return Robolectric.buildActivity(EarnCreditsActivity::class.java).setup().get()
    }

    private fun EarnCreditsActivity.errorShown() = findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE

    private fun EarnCreditsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun offerwallConnectsAsViewerShowsContentAndRefreshesBalanceWhenClosed() {
        // Holding the content keeps it showing, so the test can wait on isShowing and dismiss it
        // later itself.
        TestTapjoy.holdContent = true
        val activity = open()
        waitFor { TestTapjoy.isShowing() }
        // The offerwall user id is the viewer id with a "viewer-" prefix.
        assertEquals("viewer-7", TestTapjoy.userId())
        assertEquals("25", activity.text(R.id.currentBalance))

        // Credits earned while the offerwall is open show once it closes.
        val auth = ApiClient.buildAuthHeader(ViewerAuthManager.getAuthToken()!!)
        TestServer.server.payCheckout(runBlocking { ApiClient.service.purchaseStripe(auth, mapOf("package_id" to 1)) }.sessionId)
        TestTapjoy.dismissContent()
        // The purchase made while content showed is picked up only after dismissal: 25 + 50 = 75.
        waitFor { activity.text(R.id.currentBalance) == "75" }
    }

    @Test
    fun disabledOrKeylessSettingsShowUnavailable() {
        // The two settings are disabled with a key, and enabled without a key; both must show the
        // unavailable message.
        for (settings in listOf("""{"tapjoy_enabled": false, "tapjoy_sdk_key": "k"}""", """{"tapjoy_enabled": true}""")) {
            val activity = open(settings)
            waitFor { activity.errorShown() }
            assertEquals(app.getString(R.string.earn_credits_unavailable), activity.text(R.id.errorMessage))
            // No user id means the screen never connected to the offerwall.
            assertNull(TestTapjoy.userId())
        }
    }

    @Test
    fun failedConnectionShowsErrorAndRetryConnectsAgain() {
        TestTapjoy.failConnect = true
        val activity = open()
        waitFor { activity.errorShown() }
        assertEquals(app.getString(R.string.earn_credits_connection_failed), activity.text(R.id.errorMessage))

        TestTapjoy.failConnect = false
        // Connecting now succeeds, and the content is held so that showing can be waited on after
        // Retry.
        TestTapjoy.holdContent = true
        activity.findViewById<View>(R.id.btnRetry).performClick()
        waitFor { TestTapjoy.isShowing() }
        assertFalse(activity.errorShown())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }
}
