/*
 * Robolectric tests of SettingsActivity against a local server. Before each test the server is
 * restarted and ApiClient initialised. The seeded viewer logs in through the API to get a real
 * token, and the cached session is then overwritten with values that differ from the server's.
 * That way each assertion shows whether a field came from the server or from the cache. open()
 * waits for the progress bar to hide, so the profile load has finished whether it succeeded or
 * failed. After each test, night mode goes back to following the system, because
 * setDefaultNightMode is process-wide.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate.*
import app.api.ApiClient
import com.google.android.gms.auth.api.signin.TestGoogleSignIn
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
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
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    @Before
    fun freshServerAndLogin() {
        TestServer.start()
        ApiClient.init(app)
        // A failed login would fail the test here, through the non-null assertion on the token.
        token = runBlocking { ApiClient.service.viewerLogin(mapOf("email" to "viewer@example.com", "password" to "secret123")) }.authToken!!
        cacheSession(token) // older values than the server's
    }

    @After
    fun followSystemTheme() = setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)

    private fun cacheSession(token: String) = ViewerAuthManager.saveSession(token, 7, "old@example.com", "Old Name", 0.0, false)

    // The progress bar hides after the profile request ends, whether it succeeded or failed, so
    // both paths can be asserted after this.
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .also { a -> waitFor { a.findViewById<View>(R.id.progress_bar).visibility == View.GONE } }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.saveName(name: String) {
        findViewById<TextView>(R.id.et_name).text = name
        findViewById<View>(R.id.btn_save).performClick()
    }

    // Reads the name back from the server, proving the save reached it and not just the screen.
    private fun serverName() = runBlocking { ApiClient.service.getProfile("Bearer $token") }.name

    @Test
    fun profileFromServerAndNameSavedButEmptyNameRefused() {
        val activity = open()
        assertEquals(listOf("Demo Viewer", "viewer@example.com", app.getString(R.string.email_verified)),
            listOf(R.id.et_name, R.id.et_email, R.id.tv_email_status).map { activity.text(it) })

        // A whitespace-only name is refused on the field itself, with no request made.
        activity.saveName("   ")
        assertEquals(app.getString(R.string.error_name_required), activity.findViewById<TextInputLayout>(R.id.til_name).error)
        // The surrounding spaces are trimmed, so " New Name " is stored as "New Name" on the
        // server and in the cached session.
        activity.saveName(" New Name ")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.profile_saved) }
        assertEquals("New Name", serverName())
        assertEquals("New Name", ViewerAuthManager.getDisplayName())
        // RESULT_OK tells the caller the profile changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun cachedProfileWhenServerRefusesOrCannotBeReached() {
        // A token the server does not know makes the profile request fail. The cached name, email
        // and unverified status stay on screen, and the server's error is toasted.
        cacheSession("bogus")
        val refused = open()
        assertEquals(listOf("Old Name", "old@example.com", app.getString(R.string.email_not_verified)),
            listOf(R.id.et_name, R.id.et_email, R.id.tv_email_status).map { refused.text(it) })
        assertEquals("Not logged in: missing or invalid token", ShadowToast.getTextOfLatestToast())

        // Nothing listens on port 1 of the loopback address, so the connection itself fails.
        // Re-initialising ApiClient makes it pick up the new base URL.
        System.setProperty("api.base.url", "http://127.0.0.1:1/")
        ApiClient.init(app)
        assertEquals("Old Name", open().text(R.id.et_name))
    }

    @Test
    fun themeChoiceIsRestoredSavedAndApplied() {
        val prefs = app.getSharedPreferences("sydatro_prefs", 0)
        // commit() writes synchronously, so the activity reads the stored mode when it opens.
        prefs.edit().putInt("dark_mode", MODE_NIGHT_NO).commit()
        val toggle = open().findViewById<MaterialButtonToggleGroup>(R.id.toggle_theme)
        assertEquals(R.id.btn_theme_light, toggle.checkedButtonId)

        toggle.findViewById<View>(R.id.btn_theme_dark).performClick()
        assertEquals(MODE_NIGHT_YES, prefs.getInt("dark_mode", -1))
        // The click both stores the choice and applies it to the app.
        assertEquals(MODE_NIGHT_YES, getDefaultNightMode())
    }

    @Test
    fun signOutClearsSessionAndReturnsToMain() {
        // The sign-out counter is shared across tests, so only the increase is checked.
        val before = TestGoogleSignIn.signOuts
        val activity = open()
        activity.findViewById<View>(R.id.btn_sign_out).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posted before checking the session and the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(before + 1, TestGoogleSignIn.signOuts)
        assertFalse(ViewerAuthManager.isLoggedIn())
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Exactly these two flags, so MainActivity replaces the stack above it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)
        assertTrue(activity.isFinishing)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }
}
