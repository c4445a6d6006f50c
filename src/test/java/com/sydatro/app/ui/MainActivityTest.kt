/*
 * Robolectric tests that drive MainActivity against a TestServer, which the companion's
 * @BeforeClass starts with SEED. Each test launches the screen through launch(), which runs the
 * full lifecycle and drains the main looper. The tests then click views through binding and check
 * the intents started, the toasts shown and view visibility. verify() is the common unlock path:
 * it fills the five boxes, clicks Unlock, waits for the request to end and checks the refusal
 * toast when nothing was started. Every test shares the one server, so
 * forcedUpdateOpensForceUpdateScreen restores SEED in its finally block, and restoreLocale runs
 * after each test.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.view.GravityCompat
import app.api.ApiClient
import app.device.LocaleHelper
import com.google.android.material.button.MaterialButton
import com.sydatro.app.R
import com.sydatro.app.SydaTroApplication
import com.sydatro.app.TestServer
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.waitFor
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context, used for shared preferences and LocaleHelper outside any activity.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, so restoreLocale can undo any change to the JVM
     * default locale made during a test.
     */
    private val systemLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs any posted work before the test inspects views. A null intent gives the
     * default launch intent.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    /**
     * The five boxes in the order their characters make up the code: box i holds character i.
     */
    private val MainActivity.boxes: List<EditText>
        get() = binding.run { listOf(nameInput, emailInput, phoneInput, addressInput, noteInput) }

    /** Clicks Unlock with [code] in the boxes; the started intent, or null after a refusal toast. */
    private fun MainActivity.verify(code: String): Intent? {
        // Boxes past the code's length get empty text, so "k9x2" leaves the fifth box empty.
        // Characters after the fifth are dropped.
        boxes.forEachIndexed { i, box -> box.setText(code.getOrNull(i)?.toString() ?: "") }
        // The toast count is taken before the click, so the refusal check below counts only the
        // toast from this click.
        val toasts = ShadowToast.shownToastCount()
        binding.tertiaryButton.performClick()
        // The button is disabled while the request is open and enabled again when it ends, so this
        // waits for the answer.
        waitFor { binding.tertiaryButton.isEnabled }
        val started = shadowOf(this).nextStartedActivity
        // A null intent means the code was refused. Exactly one new toast must then have appeared,
        // and it must carry the verification error text.
        if (started == null) {
            assertEquals(toasts + 1, ShadowToast.shownToastCount())
            assertEquals(getString(R.string.code_verification_error), ShadowToast.getTextOfLatestToast())
        }
        return started
    }

    @Test
    fun typedCodeIsVerifiedAndDeepLinkCodeCountsAsSameDevice() {
        val activity = launch().get()
        // Focus starts in the first box, so the typed characters fill the boxes from the left.
        activity.boxes[0].requestFocus()
        // Typed into whichever box has focus: each character moves focus to the next box.
        "w1234".forEach { c -> activity.boxes.single { it.isFocused }.append(c.toString()) }
        assertEquals(listOf("w", "1", "2", "3", "4"), activity.boxes.map { it.text.toString() })

        // A server that never answers keeps the request open: progress shown, button disabled.
        TestServer.neverAnswering {
            activity.binding.tertiaryButton.performClick()
            assertEquals(View.VISIBLE, activity.binding.progressBar.visibility)
            assertFalse(activity.binding.tertiaryButton.isEnabled)
        }
        // The boxes still hold w1234 after the unanswered attempt, so the second click verifies
        // the same code against the answering server.
        waitFor { activity.binding.tertiaryButton.isEnabled }
        activity.binding.tertiaryButton.performClick()
        waitFor { activity.binding.tertiaryButton.isEnabled }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PremiumChoiceActivity::class.java.name, started.component?.className)
        // 11 is w1234's website_id in SEED. A typed code is not from this device's link, so
        // is_same_device is false.
        assertEquals(11, started.getIntExtra("website_id", 0))
        assertFalse(started.getBooleanExtra("is_same_device", true))
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
        // A successful unlock hides the progress bar and empties all five boxes.
        assertTrue(activity.boxes.all { it.text.isEmpty() })

        // A deep link with the code in its query fills the boxes when the activity starts.
        val linked = launch(Intent(Intent.ACTION_VIEW, Uri.parse("sydatro://unlock?code=s4321")))
        assertEquals("s4321", linked.get().boxes.joinToString("") { it.text })
        // A new intent to the running activity, here with the other scheme, replaces the boxes'
        // contents with its own code.
        linked.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("crediads://unlock?code=w5678")))
        assertEquals("w5678", linked.get().boxes.joinToString("") { it.text })
        linked.get().binding.tertiaryButton.performClick()
        waitFor { linked.get().binding.tertiaryButton.isEnabled }
        val fromLink = shadowOf(linked.get()).nextStartedActivity
        assertEquals(12, fromLink.getIntExtra("website_id", 0))
        // A code that arrived by link counts as the same device.
        assertTrue(fromLink.getBooleanExtra("is_same_device", false))
        assertFalse(linked.get().isAutoFilled())
    }

    @Test
    fun codeShapesAcceptedAndRefused() {
        val activity = launch().get()
        // A stream code starts the next screen with is_stream true and premium_content_id set to
        // the code's stream_id in SEED, which is 21.
        val stream = activity.verify("s4321")!!
        assertTrue(stream.getBooleanExtra("is_stream", false))
        assertEquals(21, stream.getIntExtra("premium_content_id", 0))
        assertFalse(activity.verify("w1234")!!.getBooleanExtra("is_stream", true))
        // A four-character code is accepted too: k9x2 maps to website_id 13.
        assertEquals(13, activity.verify("k9x2")!!.getIntExtra("website_id", 0))
        // Refused by shape (no request), and a well-shaped code the server does not know.
        for (code in listOf("S4321", "x1234", "k9x", "w9999")) assertNull(code, activity.verify(code))
    }

    @Test
    fun startOverlayHidesOnceAdSettingsLoadedOrAfterTimeout() {
        // This test's Application fetches the ad settings first: let it finish (it writes the cache).
        waitFor { app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).contains("cached_rewarded_unit_id") }
        // The short pause lets any work after the cache write finish, so it does not run after the
        // flag is reset below.
        Thread.sleep(100)
        // The field is read by reflection and set with a null receiver, which works only for a
        // static field.
        val loaded = SydaTroApplication::class.java.getDeclaredField("isAdSettingsLoaded").apply { isAccessible = true }
        val looper = shadowOf(Looper.getMainLooper())
        loaded.setBoolean(null, false)
        val waiting = launch().get()
        // One second is under the timeout, so the overlay must still show while the flag is false.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, waiting.binding.frame.visibility)
        loaded.setBoolean(null, true)
        // The overlay hides within 250 ms of looper time once the flag turns true.
        looper.idleFor(Duration.ofMillis(250))
        assertEquals(View.GONE, waiting.binding.frame.visibility)

        loaded.setBoolean(null, false)
        val slow = launch().get()
        val started = System.currentTimeMillis()
        // Four seconds of looper time is not enough to reach the timeout, because the timeout
        // counts real time.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, slow.binding.frame.visibility)
        // The 5 s timeout is wall-clock time (System.currentTimeMillis).
        while (slow.binding.frame.visibility == View.VISIBLE && System.currentTimeMillis() - started < 8_000) {
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(200))
        }
        assertEquals(View.GONE, slow.binding.frame.visibility)
        // At least 4.5 s of real time must have passed, so the overlay did not hide early.
        assertTrue(System.currentTimeMillis() - started >= 4_500)
        // The flag is set back to true for the other tests, since it is static.
        loaded.setBoolean(null, true)
    }

    @Test
    fun languageChoiceIsSavedAndScreenComesBackInThatLanguage() {
        // English is saved before launch. The spinner has two entries, with English at position 1
        // and Dutch at position 0.
        LocaleHelper.setLanguage(app, "en")
        val controller = launch()
        val first = controller.get()
        assertEquals(2, first.binding.spinner.count)
        assertEquals(1, first.binding.spinner.selectedItemPosition)
        // The spinner's own first selection (English, the saved language) must not recreate.
        assertSame(first, controller.get())
        assertEquals("Unlock", first.binding.tertiaryButton.text.toString())

        // Choosing position 0 saves "nl" and recreates the screen, so the controller then holds a
        // new instance showing Dutch text.
        first.binding.spinner.setSelection(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nl", LocaleHelper.getSavedLanguage(app))
        assertNotSame(first, controller.get())
        assertEquals("Ontgrendelen", controller.get().binding.tertiaryButton.text.toString())
        assertEquals(0, controller.get().binding.spinner.selectedItemPosition)
    }

    @Test
    fun unverifiedViewerResendsWithCountdownAndDialogPollsUntilVerified() {
        // The seed holds this viewer with email_verified false, so the card asking for
        // verification shows.
        val login = runBlocking {
            ApiClient.service.viewerLogin(mapOf("email" to "new@example.com", "password" to "pw12345"))
        }
        // Unlike logIn in PremiumChoiceActivityTest, the last argument here is false, matching the
        // viewer's unverified state on the server.
        ViewerAuthManager.saveSession(login.authToken!!, login.viewerId!!, login.email, login.name, 0.0, false)
        val activity = launch().get()
        val card = activity.binding.secondCard
        val resend = activity.binding.primaryButton
        assertEquals(View.VISIBLE, card.visibility)

        resend.performClick()
        // After a resend the label ends with a 60-second countdown, and the button stays disabled
        // until the countdown ends.
        waitFor { resend.text.endsWith("(60)") }
        assertEquals(activity.getString(R.string.verification_email_sent, "new@example.com"), ShadowToast.getTextOfLatestToast())
        assertFalse(resend.isEnabled)
        // 61 s of looper time outlasts the countdown, which restores the button and its plain
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled)
        assertEquals(activity.getString(R.string.resend_verification), resend.text.toString())

        // Clicking the card opens a dialog with its own resend button. That button is found by its
        // label among the dialog's touchable views.
        card.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val dialogResend = dialog.window!!.decorView.touchables.filterIsInstance<MaterialButton>()
            .single { it.text == activity.getString(R.string.resend_verification) }
        dialogResend.performClick()
        waitFor { dialogResend.text.endsWith("(60)") }
        assertFalse(dialogResend.isEnabled)

        // Once the server marks the email verified, the dialog's polling closes it, hides the card
        // and stores the verified flag.
        TestServer.server.verifyEmail("new@example.com")
        waitFor(20_000) { !dialog.isShowing } // polled every 5 s (wall clock)
        assertEquals(View.GONE, card.visibility)
        assertTrue(ViewerAuthManager.isEmailVerified())
        assertEquals(activity.getString(R.string.email_verified), ShadowToast.getTextOfLatestToast())

        // On a later start the stored flag is stale: the check on resume hides the card.
        ViewerAuthManager.setEmailVerified(false)
        val later = launch().get()
        waitFor { later.binding.secondCard.visibility == View.GONE }
        assertTrue(ViewerAuthManager.isEmailVerified())
    }

    @Test
    fun drawerAndScreenOpenTheOtherScreensAndShowCachedSessionCounts() {
        // commit() writes synchronously, so the counts are stored before the activity reads them
        // at launch.
        app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).edit()
            .putInt("cached_active_sessions", 3).putInt("cached_expired_sessions", 2).commit()
        val activity = launch().get()
        val b = activity.binding
        assertEquals(activity.getString(R.string.main_active_sessions, 3), b.summaryText.text.toString())
        assertEquals(activity.getString(R.string.main_expired_sessions, 2), b.detailText.text.toString())

        b.menuButton.performClick()
        // Drawing into this bitmap-backed canvas lets the decor view draw frames while the looper
        // advances.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        repeat(10) { // drawing frames runs the drawer's slide animation
            activity.window.decorView.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(b.drawer.isDrawerOpen(GravityCompat.START))
        val targets = listOf(
            b.rowOne to MySessionsActivity::class.java, b.rowTwo to QrScannerActivity::class.java,
            b.rowThree to CreditStoreActivity::class.java, b.rowFour to SettingsActivity::class.java,
            b.secondaryButton to QrScannerActivity::class.java, b.summaryText to MySessionsActivity::class.java
        )
        // nextStartedActivity consumes the intent, so each check sees only the start caused by
        // that click.
        for ((view, target) in targets) {
            view.performClick()
            assertEquals(target.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun forcedUpdateOpensForceUpdateScreen() {
        // Raising min_version_code from 1 to 2 makes the launch open ForceUpdateActivity, with the
        // update fields taken from the seed's app_update.
        TestServer.start(SEED.replace("\"min_version_code\": 1", "\"min_version_code\": 2"))
        try {
            // The client is set up again after the server restart, before the activity makes its
            // requests.
            ApiClient.init(app)
            val activity = launch().get()
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(ForceUpdateActivity::class.java.name, started.component?.className)
            assertEquals("2.0", started.getStringExtra("latest_version"))
            assertEquals("https://updates.example/app.apk", started.getStringExtra("apk_download_url"))
            assertEquals("https://play.example/app", started.getStringExtra("play_store_url"))
        } finally {
            // SEED is restored even if an assertion fails, so later tests get min_version_code 1
            // again.
            TestServer.start(SEED)
        }
    }

    companion object {
        /**
         * Website codes w1234, w5678 and k9x2 map to website ids 11, 12 and 13, and stream code
         * s4321 maps to stream 21. There is one unverified viewer, and app_update does not force
         * an update.
         */
        val SEED = """
            {"codes": [
              {"code": "w1234", "type": "website", "website_id": 11, "website_name": "News", "ads_count": 2},
              {"code": "w5678", "type": "website", "website_id": 12, "website_name": "Recipes", "ads_count": 2},
              {"code": "k9x2", "type": "website", "website_id": 13, "website_name": "Legacy", "ads_count": 1},
              {"code": "s4321", "type": "stream", "stream_id": 21, "stream_name": "Match", "ads_count": 2}],
             "viewers": [{"id": 8, "email": "new@example.com", "password": "pw12345", "name": "New",
              "credit_balance": 0, "email_verified": false}],
             "app_update": {"latest_version_code": 2, "latest_version_name": "2.0", "min_version_code": 1,
              "download_url": "https://updates.example/app.apk", "play_store_url": "https://play.example/app"}}
        """.trimIndent()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start(SEED)
        }
    }
}
