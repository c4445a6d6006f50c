/*
 * Robolectric tests of MySessionsActivity against a TestServer seeded with codes of varying
 * session lengths and with banner and native ads enabled. Helpers create sessions through the API,
 * store a visitor token and open the screen, waiting until the list has loaded. Rows are read by
 * laying out the RecyclerView large enough for every row to be bound. Row menus, confirmation
 * dialogs and the pull-down are driven through Robolectric shadows and reflection. @Before gives
 * every test a new device id, so sessions that other tests create on the shared server do not show
 * up.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiClient
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.ads.BannerAdManager
import com.sydatro.app.ads.NativeAdManager
import com.sydatro.app.data.model.AdSettingsData
import com.sydatro.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MySessionsActivityTest {
    companion object {
        /**
         * web1 lasts 90 minutes, weblong 2000 minutes (over a day) and webold 0 minutes, so it is
         * expired at once. str1 is a single stream and grp1 a stream group.
         */
        private const val SEED = """{"codes":[
 {"code":"web1","id":1,"type":"website","website_name":"Alpha","domain":"news.example","session_duration_minutes":90},
 {"code":"weblong","id":2,"type":"website","website_name":"Beta","domain":"b.example","session_duration_minutes":2000},
 {"code":"webold","id":3,"type":"website","website_name":"Gone","domain":"c.example","session_duration_minutes":0},
 {"code":"str1","id":4,"type":"stream","stream_name":"Match","stream_code":"match-1","session_duration_minutes":90},
 {"code":"grp1","id":5,"type":"stream","group_id":5,"group_name":"Cup","stream_code":"cup"}],
 "ad_settings":{"banner_ads_enabled":true,"admob_banner_unit_id":"banner-unit","native_ads_enabled":true,"admob_native_unit_id":"native-unit"}}"""

        @BeforeClass @JvmStatic fun startServer() { TestServer.start(SEED) }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("sydatro_prefs", 0)
    /**
     * JUnit builds a new instance for every test, so each test gets its own random device id.
     */
    private val device = UUID.randomUUID().toString()
    /**
     * A getter rather than a stored value, so calls after ApiClient.init reach the re-created
     * service.
     */
    private val api get() = ApiClient.service

    @Before
    fun ownDevice() { // a device of its own, so that other tests' sessions are not this visitor's
        app.getSharedPreferences("sydatro_device_prefs", 0).edit().putString("sydatro_device_id", device).commit()
    }

    /**
     * Verifies the code, then completes the unlock under this test's device. The result of
     * completeUnlock, with its sessionId, is returned.
     */
    private fun website(code: String, id: Int) = runBlocking { api.verifyCode(code); api.completeUnlock(id, "fp", 0, device, "10.0.0.1") }

    /**
     * Creates the stream session under the given visitor token and device, completes it, and
     * returns its session id.
     */
    private fun stream(code: String, token: String, dev: String = device) = runBlocking {
        api.verifyStreamCode(code, token, dev).sessionId!!.also { api.completeStreamUnlock(it, "fp", 0, dev, token) }
    }

    private fun open(token: String?): ActivityController<MySessionsActivity> {
        // A null token leaves any stored token as it is; with none stored, the screen uses the
        // device id instead.
        if (token != null) prefs.edit().putString("visitor_token", token).commit()
        return Robolectric.buildActivity(MySessionsActivity::class.java).setup().also { waitFor { loaded(it.get()) } }
    }

    private val Activity.root: View get() = window.decorView
    /**
     * Loaded means the refresh has ended and there is either at least one row or a visible empty
     * state.
     */
    private fun loaded(a: Activity) = !a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing &&
        (a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0 || a.root.shown(R.id.emptyState))

    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // A 9000-pixel exact size lays out and binds every row. findViewHolderForAdapterPosition
        // gives null for rows that are not laid out, which would fail the !! below.
        val spec = View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 9000, 9000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Section headers and session rows keep their labels in different text views; whichever view
     * the row has supplies its label.
     */
    private fun labels(a: Activity) = rows(a).map { (it.findViewById(R.id.messageText) ?: it.findViewById<TextView>(R.id.typeText)).text.toString() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun menu(row: View): PopupMenu {
        row.findViewById<View>(R.id.shareButton).performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * Calls the popup's item listener directly with the menu item, as choosing it from the open
     * menu would.
     */
    private fun PopupMenu.click(id: Int) = shadowOf(this).onMenuItemClickListener.onMenuItemClick(menu.findItem(id))

    /**
     * Checks that the latest dialog's message contains the given text, then presses its positive
     * button.
     */
    private fun confirm(message: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(message))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** A pull-down: the layout's refresh listener (its end-of-pull animation does not run here). */
    private fun swipe(a: Activity) {
        // Reads the layout's private listener field and calls it directly, which runs the same
        // reload a pull-down would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(a.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        waitFor { loaded(a) }
    }

    @Test
    fun listsWebsitesThenStreamsWithCountdownDateAndExpiryAndRecordsThem() {
        // The session ids are kept as strings to compare with the stored tracked set.
        val ids = listOf("web1" to 1, "weblong" to 2, "webold" to 3).map { (code, id) -> "${website(code, id).sessionId}" }
        // The stream is created on another device, so it shows only through the matching visitor
        // token.
        val streamId = stream("str1", "visitor-x", "other-device") // found by the visitor token alone
        val a = open("visitor-x").get()
        // Websites come before streams, each group under its own header row.
        assertEquals(listOf("Websites", "Alpha", "Beta", "Gone", "Streams", "Match"), labels(a))
        // Rows 1 to 3 are the three website rows after the Websites header.
        val (alpha, beta, gone) = rows(a).subList(1, 4)
        // A 90-minute session opened moments ago counts down from 01:29:xx, and its row hides the
        // date.
        assertTrue(alpha.text(R.id.timeText).matches(Regex("01:29:\\d\\d")) && !alpha.shown(R.id.dateText))
        // A session longer than a day shows its expiry date instead of a countdown.
        assertTrue(beta.text(R.id.dateText).matches(Regex("Expires \\d\\d \\S+ \\d{4}, \\d\\d:\\d\\d")) && !beta.shown(R.id.timeText))
        // The expired session still shows its name but no time.
        assertTrue(gone.shown(R.id.nameText) && !gone.shown(R.id.timeText))
        // An active row's button reads Extend and an expired row's button reads Delete.
        assertEquals(listOf("Extend", "Delete"), listOf(alpha, gone).map { it.text(R.id.rejectButton) })
        // Three sessions are active (Alpha, Beta, Match) and one has expired (Gone).
        assertEquals(listOf(3, 1), listOf("cached_active_sessions", "cached_expired_sessions").map { prefs.getInt(it, -1) })
        assertEquals(ids.toSet(), prefs.getStringSet("tracked_website_sessions", null))
        assertEquals(setOf("$streamId"), prefs.getStringSet("tracked_stream_sessions", null))

        val before = alpha.text(R.id.timeText) // the countdown ticks every second
        // The real sleep moves the wall clock, and the idle runs the ticking. The rows are fetched
        // again before comparing.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(before, rows(a)[1].text(R.id.timeText))
    }

    @Test
    fun deviceIdStandsInForTokenCacheHoldsUntilSwipeAndErrorsShow() {
        val controller = open(null)
        val a = controller.get()
        // With no token stored, the device id is saved as the visitor token.
        assertEquals(device, prefs.getString("visitor_token", null))
        assertEquals("No sessions yet", a.root.text(R.id.emptyTitle))

        // The session is created after the first load, so only a reload can show it.
        website("web1", 1)
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("within 30 s the cached list stays", a.root.shown(R.id.emptyState) && labels(a).isEmpty())
        swipe(a)
        assertEquals(listOf("Websites", "Alpha"), labels(a))
        assertFalse(a.root.shown(R.id.emptyState))

        // With the server stopped, the pull-down's request fails and the screen shows the error
        // state. The finally block restarts the server and re-creates the client for later tests.
        TestServer.server.stop()
        try {
            swipe(a)
            assertTrue(a.root.shown(R.id.emptyState))
            assertEquals("Something went wrong", a.root.text(R.id.emptyTitle))
            assertTrue(a.root.text(R.id.emptySubtitle).startsWith("The request failed.\n"))
        } finally {
            TestServer.start(SEED)
            ApiClient.init(app)
        }
    }

    @Test
    fun deleteFromRowMenuOrExpiredRowsButtonAfterConfirmation() {
        website("webold", 3)
        stream("str1", "visitor-d")
        val a = open("visitor-d").get()
        assertEquals(listOf("Websites", "Gone", "Streams", "Match"), labels(a))
        // Row 3 is the Match stream row, after the Websites header, Gone and the Streams header.
        menu(rows(a)[3]).click(R.id.MENU_DELETE)
        confirm("Match")
        waitFor { labels(a) == listOf("Websites", "Gone") }
        assertEquals("Session deleted", ShadowToast.getTextOfLatestToast())

        rows(a)[1].findViewById<View>(R.id.rejectButton).performClick() // expired: the button reads Delete
        // The expired row's button deletes instead of extending, so it starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)
        confirm("Gone")
        waitFor { a.root.shown(R.id.emptyState) }
        assertEquals("No sessions yet", a.root.text(R.id.emptyTitle))
        // The server confirms that both sessions are gone.
        assertEquals(0, runBlocking { api.getMySessions("visitor-d", device, 0) }.totalSessions)
    }

    @Test
    fun updateIpShowsStoredAndCurrentAddressAndReloads() {
        val id = stream("str1", "visitor-ip")
        runBlocking { api.updateSessionIp(id, "stream", "visitor-ip", device, "10.9.8.7") }
        val closed = open("visitor-ip")
        // The dialog waits for the current address from the server. With no answer and the screen
        // destroyed first, no dialog may appear.
        TestServer.neverAnswering {
            menu(rows(closed.get())[1]).click(R.id.MENU_UPDATE_IP)
            closed.pause().stop().destroy() // closed before the current address came: no dialog
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(ShadowDialog.getLatestDialog())
        }

        val a = open("visitor-ip").get()
        assertEquals("10.9.8.7", rows(a)[1].text(R.id.codeText))
        menu(rows(a)[1]).click(R.id.MENU_UPDATE_IP)
        waitFor { ShadowDialog.getLatestDialog() != null }
        // The server sees the test client as 127.0.0.1. Confirming stores that address and reloads
        // the row.
        confirm("IP address of this session: 10.9.8.7\nYour current IP address: 127.0.0.1")
        waitFor { rows(a)[1].text(R.id.codeText) == "127.0.0.1" }
        assertEquals("IP address updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extendOpensPremiumChoiceAndShowsItsResult() {
        val id = website("web1", 1).sessionId!!
        val a = open("visitor-e").get()
        // Row 1 is active, so its button reads Extend and opens the premium screen in extend mode.
        rows(a)[1].findViewById<View>(R.id.rejectButton).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(listOf(PremiumChoiceActivity::class.java.name, true, id, "website"), with(intent) {
            listOf(component!!.className, getBooleanExtra("is_extend", false), getIntExtra("session_id", 0), getStringExtra("premium_content_type"))
        })

        // The extension took place on the server while PremiumChoiceActivity was open, 20 s.
        runBlocking { api.extendSession(id, "website", "visitor-e", 5, device) }
        // Moving lastLoadTime 20 s back keeps it inside the 30 s cache window, so the new time
        // shows only if the result reloads the list by itself.
        MySessionsActivity::class.java.getDeclaredField("lastLoadTime").apply { isAccessible = true }
            .setLong(a, System.currentTimeMillis() - 20_000)
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("time_text", "90 minutes"))
        waitFor { rows(a)[1].text(R.id.timeText).startsWith("02:59:") }
        // The snackbar repeats the time_text from the returned result.
        assertEquals("Session extended with: 90 minutes", a.root.text(com.google.android.material.R.id.snackbar_text))
    }

    @Test
    fun rowMenusCopyOrOpenTheLinks() {
        website("web1", 1)
        stream("str1", "visitor-l")
        stream("grp1", "visitor-l")
        val a = open("visitor-l").get()
        assertEquals(listOf("Websites", "Alpha", "Streams", "Match", "Group: Cup"), labels(a))
        // Reads the text of the clipboard's first item.
        fun clip() = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        val playlist = "https://sessions.example/api/download-m3u.php?group_id=5"

        menu(rows(a)[1]).click(R.id.MENU_OPEN)
        // Opening a website row opens its domain as an https link.
        assertEquals("https://news.example", shadowOf(a).nextStartedActivity.dataString)

        val single = menu(rows(a)[3])
        // A single stream has no playlist to download, so Download is hidden and only a group row
        // offers it.
        assertFalse(single.menu.findItem(R.id.MENU_DOWNLOAD).isVisible)
        single.click(R.id.MENU_COPY)
        assertEquals("https://sessions.example/stream/match-1.m3u8", clip())

        val group = menu(rows(a)[4])
        group.click(R.id.MENU_DOWNLOAD)
        assertEquals(playlist, shadowOf(a).nextStartedActivity.dataString)
        group.click(R.id.MENU_COPY)
        assertEquals(playlist, clip())

        // When no activity can take the link, opening the site copies it and shows a toast
        // instead.
        shadowOf(app).checkActivities(true) // no app can open the site: the link is copied instead
        menu(rows(a)[1]).click(R.id.MENU_OPEN)
        assertEquals("https://news.example", clip())
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerAndNativeAdsFillTheirFramesOrHide() {
        // Waits for the ad settings from the server to be cached, so the ads can load.
        waitFor { prefs.contains("cached_banner_ads_enabled") } // the app's ad settings have arrived
        val screen = open("visitor-ads")
        val a = screen.get()
        val banner = a.findViewById<ViewGroup>(R.id.listFrame)
        val native = a.findViewById<ViewGroup>(R.id.frame)
        waitFor { banner.getChildAt(0) is AdView && native.getChildAt(0) is NativeAdView }
        assertTrue(banner.isShown && native.isShown)
        val ad = banner.getChildAt(0) as AdView
        // Destroying the screen empties its banner view.
        screen.pause().stop().destroy() // the closed screen's banner is destroyed with it
        assertEquals(0, ad.childCount)

        // Default settings and a disabled native ad leave nothing to load, so both frames hide.
        // Three seconds of looper time passes the banner's retry.
        BannerAdManager.getInstance(app).updateSettings(AdSettingsData())
        NativeAdManager.getInstance(app).updateSettings(false, null)
        val off = open("visitor-ads").get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the banner's retry
        assertFalse(off.root.shown(R.id.listFrame) || off.root.shown(R.id.frame))
    }
}
