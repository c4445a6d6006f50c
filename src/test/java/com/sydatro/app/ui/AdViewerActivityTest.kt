/*
 * Runs AdViewerActivity against TestServer for a website code and for a stream code. Page loads
 * are completed by hand through the WebView shadow's client, and each ExtraTimeActivity request is
 * answered with a chosen action code. Results are read back from the server through ApiClient: the
 * website session's remaining seconds and the stream session's unlock state. The visitor token in
 * shared preferences links the completion to its session; the stream test removes it to get a
 * refused completion, then restores it for the retry.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import app.api.ApiClient
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewerActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the preferences again and sees the edits committed in between.
     */
    private val prefs get() = app.getSharedPreferences("sydatro_prefs", 0)

    /** A device has an ANDROID_ID (the completion sends it); Robolectric's has none until set. */
    @Before
    fun setUp() {
        // Any fixed value serves; it only has to be present, because the completion sends it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(AdViewerActivity::class.java, intent).setup().get()

    /** The page on screen finishes loading (Robolectric's WebView loads nothing itself); answers its URL. */
    private fun AdViewerActivity.pageLoaded(): String {
        val web = shadowOf(findViewById<WebView>(R.id.adWebView))
        // Waits until the activity has asked the WebView for a URL, since the load is requested
        // after setup.
        waitFor { web.lastLoadedUrl != null }
        // The finish is reported with the last URL, so calling this twice on one page reports the
        // same URL twice, as a redirect would.
        web.webViewClient.onPageFinished(findViewById(R.id.adWebView), web.lastLoadedUrl)
        return web.lastLoadedUrl
    }

    /** Next opens ExtraTimeActivity, answered with [action]; answers its intent. */
    private fun AdViewerActivity.extraTime(action: Int): Intent {
        click(R.id.btnNextAd)
        // The Next click starts ExtraTimeActivity for a result; its request is taken from the
        // shadow and answered with RESULT_OK and the given action.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("action", action))
        // Idling lets the activity handle the result before the caller asserts on what followed.
        idle()
        return request
    }

    @Test
    fun websitePagesAreCountedEarnExtraTimeAndComplete() {
        runBlocking { ApiClient.service.verifyCode("w1234") } // pending: 2 ads, 60 min, 300 s per extra ad
        val viewer = open(Intent(app, AdViewerActivity::class.java).putExtra("code_id", 1)
            .putExtra("website_name", "Demo News").putExtra("ads_count", 2).putExtra("session_duration_minutes", 60)
            .putStringArrayListExtra("smartlink_urls", arrayListOf("https://ads.example/a", "https://ads.example/b"))
            .putExtra("extra_time_enabled", true).putExtra("extra_time_per_ad_seconds", 300)
            .putExtra("extra_time_max_seconds", 1800))
        // Next stays disabled until the first page has finished loading.
        assertFalse(viewer.view(R.id.btnNextAd).isEnabled)
        assertEquals("https://ads.example/a", viewer.pageLoaded())
        viewer.pageLoaded() // a redirect of the same page counts once
        assertEquals("Viewed: 1 of 2", viewer.text(R.id.txtAdsProgress))
        viewer.click(R.id.btnNextAd)
        assertEquals("https://ads.example/b", viewer.pageLoaded())

        // Action 1 is what ExtraTimeActivity's Watch Ad button answers; nothing has been earned at
        // the first request, so earned_time_seconds is 0.
        val first = viewer.extraTime(1)
        assertEquals("Demo News", first.getStringExtra("content_name"))
        assertEquals(0, first.getIntExtra("earned_time_seconds", -1))
        viewer.pageLoaded() // the extra ad
        assertEquals("Viewed: 2 of 2", viewer.text(R.id.txtAdsProgress))
        // After one extra ad, the request reports 300 s earned; action 2 (Stop) then ends viewing.
        assertEquals(300, viewer.extraTime(2).getIntExtra("earned_time_seconds", 0))

        startedActivity(MySessionsActivity::class.java)
        val token = prefs.getString("visitor_token", null)!!
        val session = runBlocking { ApiClient.service.getMySessions(token, "", 0) }.websiteSessions!!.single()
        // 60 minutes is 3600 s, and one extra ad adds 300 s, giving 3900; the range allows up to
        // 10 s to pass during the test.
        assertTrue(session.secondsRemaining in 3890..3900) // 60 minutes and 300 s for the extra ad
    }

    @Test
    fun streamFetchesSmartlinksAndARefusedCompletionCanBeRetried() {
        // The session is verified under another device id, so from here only the visitor token
        // links this viewer to it.
        val stream = runBlocking { ApiClient.service.verifyStreamCode("s4321", "", "another-device") }
        prefs.edit().putString("visitor_token", stream.visitorToken).commit()
        // The single smartlink entry is empty, so the URL that loads must come from the server.
        val viewer = open(Intent(app, AdViewerActivity::class.java).putExtra("code_id", stream.sessionId!!)
            .putExtra("content_type", "stream").putExtra("is_stream", true).putExtra("ads_count", 1)
            .putStringArrayListExtra("smartlink_urls", arrayListOf("")))
        assertEquals("https://ads.example/smartlink/4", viewer.pageLoaded())

        prefs.edit().remove("visitor_token").commit() // neither token nor device owns the session now
        viewer.click(R.id.btnNextAd)
        // The refused completion is shown as an error with a Retry button, which the test waits
        // for.
        waitFor { viewer.view(R.id.btnRetry).visibility == View.VISIBLE }
        assertEquals("Session not found", viewer.text(R.id.txtError))

        prefs.edit().putString("visitor_token", stream.visitorToken).commit()
        // With the token back, Retry completes the session and the viewer moves on to My sessions.
        viewer.click(R.id.btnRetry)
        startedActivity(MySessionsActivity::class.java)
        val sessions = runBlocking { ApiClient.service.getMySessions(stream.visitorToken!!, "", 0) }
        assertTrue(sessions.streamSessions!!.single().isUnlocked)
    }
}
