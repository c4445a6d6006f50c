/*
 * Robolectric tests of ViewerLoginActivity against a local server started once for the class with
 * its default seed. login() types both fields and presses the button. A successful login must
 * store every profile field of the session and close the screen. Empty fields must be refused on
 * the device, before any request. A wrong password must show the server's error and leave the
 * viewer logged out.
 */
package com.sydatro.app.ui

import android.view.View
import android.widget.EditText
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewerLoginActivityTest {

    private fun ViewerLoginActivity.login(email: String, password: String) {
        findViewById<EditText>(R.id.login_email).setText(email)
        findViewById<EditText>(R.id.login_password).setText(password)
        findViewById<View>(R.id.btn_login).performClick()
    }

    @Test
    fun loginSavesTheSessionAndCloses() {
        val activity = Robolectric.buildActivity(ViewerLoginActivity::class.java).setup().get()
        // The spaces around the email are dropped, as the stored email shows.
        activity.login(" viewer@example.com ", "secret123")
        waitFor { activity.isFinishing }
        assertTrue(ViewerAuthManager.isLoggedIn())
        assertEquals(7, ViewerAuthManager.getViewerId())
        assertEquals("viewer@example.com", ViewerAuthManager.getEmail())
        assertEquals("Demo Viewer", ViewerAuthManager.getDisplayName())
        // A delta of 0.0 requires exactly 25 credits.
        assertEquals(25.0, ViewerAuthManager.getCreditBalance(), 0.0)
        assertTrue(ViewerAuthManager.isEmailVerified())
    }

    @Test
    fun emptyFieldOrWrongPasswordIsRefused() {
        val activity = Robolectric.buildActivity(ViewerLoginActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.btn_login)
        val progress = activity.findViewById<View>(R.id.login_progress)
        for ((email, password) in listOf("" to "secret123", "viewer@example.com" to "")) {
            activity.login(email, password)
            // Refused before any request: no progress, button still enabled.
            assertEquals(activity.getString(R.string.login_fields_required), ShadowToast.getTextOfLatestToast())
            // The button stays enabled, since no request started.
            assertTrue(button.isEnabled)
            assertEquals(View.GONE, progress.visibility)
        }

        activity.login("viewer@example.com", "wrong")
        // Waits until the toast differs from the empty-field text, meaning the server's answer
        // arrived.
        waitFor { ShadowToast.getTextOfLatestToast() != activity.getString(R.string.login_fields_required) }
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        // After a refused login, the button is enabled again and the progress indicator hidden.
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, progress.visibility)
        assertFalse(activity.isFinishing)
        assertFalse(ViewerAuthManager.isLoggedIn())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }
}
