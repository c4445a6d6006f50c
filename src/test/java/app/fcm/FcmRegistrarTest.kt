/*
 * Checks the push-token registration of FcmRegistrar against the test server, with
 * SydaTroApplication restarted by calling onCreate again. Each test first waits for the app's own
 * first start to log under the FCM tag. Registration counts are taken relative to what the server
 * already holds. The app registers once a visitor token exists, skips a start where nothing
 * changed, and registers again when the language changes. A failed update leaves the stored token
 * alone, and the new token is stored only after the server accepts it.
 */
package app.fcm

import android.content.Context
import app.api.ApiClient
import app.device.DeviceFingerprint
import com.google.firebase.messaging.FirebaseMessaging
import com.sydatro.app.SydaTroApplication
import com.sydatro.app.TestServer
import com.sydatro.app.waitFor
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The push-token registration that SydaTroApplication starts, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FcmRegistrarTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }

    /**
     * Cast so that onCreate can be called again to repeat the app's start.
     */
    private val app = RuntimeEnvironment.getApplication() as SydaTroApplication
    private val prefs = app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
    /**
     * The token the tests expect to see stored and sent.
     */
    private val token = FirebaseMessaging.getInstance().token.result
    /**
     * The language of the first expected registration, before the preference is set to nl.
     */
    private val systemLocale = Locale.getDefault()
    private fun registrations() = TestServer.server.fcmRegistrations()

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    @Before
    fun firstStartDone() { // the app's own start, with no visitor token yet, has fetched the push token
        waitFor { ShadowLog.getLogsForTag("FCM").isNotEmpty() }
        Thread.sleep(50)
    }

    /**
     * Counts FCM log lines ending in "skipping registration", written for a start that sends
     * nothing.
     */
    private fun skipped() = ShadowLog.getLogsForTag("FCM").count { it.msg.endsWith("skipping registration") }

    @Test
    fun aStartRegistersOnceAVisitorTokenExistsThenAgainOnlyWhenTheLanguageChanged() {
        // The server keeps registrations across tests, so only the ones after this count are
        // compared.
        val before = registrations().size
        // The first start had no visitor token, so no push token was stored.
        assertEquals(null, prefs.getString("fcm_token", null))

        prefs.edit().putString("visitor_token", "visitor-1").commit() // a code was unlocked
        // This start registers and stores the token, so the next start, with the same token and
        // language, logs a skip instead.
        app.onCreate()
        waitFor { prefs.getString("fcm_token", null) == token }
        app.onCreate()
        waitFor { skipped() == 1 }
        // Two starts, but exactly one new registration.
        assertEquals(before + 1, registrations().size)

        prefs.edit().putString("language", "nl").commit()
        // The changed language preference alone triggers another registration, and its language is
        // stored as fcm_language.
        app.onCreate()
        waitFor { prefs.getString("fcm_language", null) == "nl" }
        // Two registrations with the same fields, except language: first the system language, then
        // nl.
        assertEquals(
            listOf(systemLocale.language, "nl").map { mapOf("fcm_token" to token, "visitor_token" to "visitor-1",
                "device_id" to DeviceFingerprint.getDeviceId(app), "platform" to "android", "language" to it) },
            registrations().drop(before))
    }

    @Test
    fun aChangedTokenIsKeptOnlyOnceTheServerTookIt() = runBlocking {
        // Stored values as if an earlier registration used another token, with the current
        // language, so only the token differs.
        prefs.edit().putString("visitor_token", "visitor-2").putString("fcm_token", "older-token")
            .putString("fcm_language", Locale.getDefault().language).commit()
        TestServer.server.stop()
        try {
            FcmRegistrar.updateFcmToken(app)
            // With the server down the update fails, and the older token stays stored.
            assertEquals("older-token", prefs.getString("fcm_token", null))
        } finally {
            // In finally, so the server runs again and ApiClient is set up for it even when the
            // assertion fails.
            TestServer.start()
            ApiClient.init(app)
        }
        FcmRegistrar.updateFcmToken(app)
        // The restarted server holds only this one registration: the new token with visitor-2.
        assertEquals(listOf(token to "visitor-2"), registrations().map { it["fcm_token"] to it["visitor_token"] })
        assertEquals(token, prefs.getString("fcm_token", null))
    }
}
