package app.fcm

import android.content.Context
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

/** The push-token registration that SydaTroApplication starts, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FcmRegistrarTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication() as SydaTroApplication
    private val prefs = app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
    private val token = FirebaseMessaging.getInstance().token.result
    private val systemLocale = Locale.getDefault()
    private fun registrations() = TestServer.server.fcmRegistrations()

    @Before
    fun startSettled() = waitFor { prefs.getString("fcm_token", null) == token }

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    @Test
    fun theStartRegistersThePushTokenWhenTheLanguageChanged() {
        val before = registrations().size
        prefs.edit().putString("visitor_token", "visitor-1").putString("language", "nl").commit()
        app.onCreate()
        waitFor { prefs.getString("fcm_language", null) == "nl" }
        assertEquals(before + 1, registrations().size)
        assertEquals(
            mapOf("fcm_token" to token, "visitor_token" to "visitor-1", "device_id" to DeviceFingerprint.getDeviceId(app),
                "platform" to "android", "language" to "nl"),
            registrations().last())
    }

    @Test
    fun registersOnlyOnAChangeAndOnlyWithAVisitorToken() = runBlocking {
        val before = registrations().size
        // A changed token without a visitor token: nothing is sent, yet the token counts as known.
        prefs.edit().remove("fcm_token").commit()
        FcmRegistrar.updateFcmToken(app)
        assertEquals(token, prefs.getString("fcm_token", null))
        prefs.edit().putString("visitor_token", "visitor-2").commit()
        FcmRegistrar.updateFcmToken(app)
        assertEquals(before, registrations().size)

        prefs.edit().putString("fcm_token", "older-token").commit()
        FcmRegistrar.updateFcmToken(app)
        assertEquals(listOf(token to "visitor-2"), registrations().drop(before).map { it["fcm_token"] to it["visitor_token"] })
        assertEquals(token, prefs.getString("fcm_token", null))
    }
}
