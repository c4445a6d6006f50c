/*
 * Walks a new user's unlock from the launcher's five input boxes through PremiumChoiceActivity to
 * My sessions, or on the free path through UnlockInfoActivity to AdViewerActivity. Each test
 * restarts TestServer with SEED, clears the viewer session and resets the ad managers, so sessions
 * from other tests never show. next() builds the screen from the intent the app started last.
 * mySessions() waits for the list to stop refreshing before reading the adapter's items, which mix
 * String headers with session objects.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiClient
import app.ui.sessions.SessionAdapter
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.data.model.StreamSession
import com.sydatro.app.data.model.WebsiteSession
import com.sydatro.app.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Unlocking as a new user does: a code typed on the launcher, on to the screens it opens, then My sessions. */
@RunWith(RobolectricTestRunner::class)
class LauncherUnlockTest {
    companion object {
        /**
         * w1111 and w2222 carry rewarded minutes, w4444 carries none and three ads, and s3333 is a
         * stream. The viewer's 40 credits cover Alpha's lifetime option (30) plus Gamma's 2 hours
         * (8).
         */
        private const val SEED = """{"codes":[
 {"code":"w1111","id":1,"type":"website","website_id":31,"website_name":"Alpha","domain":"a.example","rewarded_ad_minutes":20},
 {"code":"w2222","id":2,"type":"website","website_id":32,"website_name":"Beta","domain":"b.example","rewarded_ad_minutes":40},
 {"code":"s3333","id":3,"type":"stream","stream_id":33,"stream_name":"Gamma","stream_code":"gamma"},
 {"code":"w4444","id":4,"type":"website","website_id":34,"website_name":"Delta","domain":"d.example","ads_count":3}],
 "viewers":[{"id":5,"email":"fan@example.com","password":"pw12345","name":"Fan","credit_balance":40.0,"email_verified":true}],
 "premium":[
  {"content_type":"website","content_id":31,"content_name":"Alpha","options":[{"duration":"lifetime","label":"Lifetime","credits":30,"minutes":0}]},
  {"content_type":"stream","content_id":33,"content_name":"Gamma","options":[{"duration":"2h","label":"2 hours","credits":8,"minutes":120}]}],
 "ad_settings":{"rewarded_ads_enabled":true,"has_rewarded_ads":true,"admob_rewarded_unit_id":"rewarded-unit",
  "rewarded_ads_per_unlock":1,"max_rewarded_per_hour":5,"max_rewarded_per_day":10}}"""

        @BeforeClass @JvmStatic fun startServer() { TestServer.start(SEED) }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.start(SEED) // no sessions of the other tests
        ApiClient.init(app)
        ViewerAuthManager.clearSession()
        freshAdManagers(app)
    }

    /** Types [code] into the launcher's boxes and taps Unlock. */
    private fun enter(code: String) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each of the five boxes gets one character of the code in order, so codes must have at
        // least five characters, and any beyond the fifth are ignored.
        main.binding.run { listOf(nameInput, emailInput, phoneInput, addressInput, noteInput) }
            .forEachIndexed { i, box -> box.setText(code[i].toString()) }
        main.binding.tertiaryButton.performClick()
        // The button is enabled again once the unlock request has been answered.
        waitFor { main.binding.tertiaryButton.isEnabled }
    }

    /** The screen of [cls] that the app started last, created. */
    private fun <T : Activity> next(cls: Class<T>): T = Robolectric.buildActivity(cls, startedActivity(cls)).setup().get().also { idle() }

    /** What My sessions lists once loaded: headers and sessions. */
    private fun mySessions(): List<Any> {
        val a = Robolectric.buildActivity(MySessionsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits both for refreshing to stop and for at least one item, since the list is empty
        // before the first load.
        waitFor { !a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing && list.adapter!!.itemCount > 0 }
        return (list.adapter as SessionAdapter).getSessions()
    }

    @Test
    fun everyWebsiteUnlockedWithARewardedAdIsListed() {
        for (code in listOf("w1111", "w2222")) {
            enter(code)
            next(PremiumChoiceActivity::class.java).click(R.id.btnWatchAd)
            startedActivity(MySessionsActivity::class.java)
            // Eleven seconds passes the cooldown between rewarded ads, so the next code's ad is
            // allowed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // past the ad cooldown
        }
        // Website sessions are mapped to their names and headers are kept, so the list reads as
        // the "Websites" header followed by both sites.
        assertEquals(listOf("Websites", "Alpha", "Beta"), mySessions().map { (it as? WebsiteSession)?.websiteName ?: it })
    }

    @Test
    fun premiumBoughtForANewCodeIsListedAsActive() {
        logIn("fan@example.com", "pw12345")
        for (code in listOf("w1111", "s3333")) {
            enter(code)
            // Each seeded code has a single premium option, which the first child of the options
            // is.
            next(PremiumChoiceActivity::class.java).options(1).getChildAt(0).performClick()
            startedActivity(MySessionsActivity::class.java)
        }
        // Dropping the String headers leaves the website session first and the stream session
        // second.
        val (website, stream) = mySessions().filter { it !is String }
        assertEquals("active", (website as WebsiteSession).status) // lifetime
        // Two hours is 7200 s; the range from 7140 allows up to a minute to pass.
        assertTrue((stream as StreamSession).isUnlocked && stream.secondsRemaining in 119 * 60..120 * 60)
    }

    @Test
    fun theFreePathLeadsThroughTheInfoScreenToTheAdViewer() {
        enter("w4444")
        next(PremiumChoiceActivity::class.java).click(R.id.btnWatchAd) // no rewarded minutes: the free path
        val info = next(UnlockInfoActivity::class.java)
        assertEquals("Delta", info.text(R.id.mTxtWebsite))
        info.click(R.id.btn_continue)
        // Code 4 with three ads comes from SEED's w4444 entry.
        assertEquals(listOf(4, 3), startedActivity(AdViewerActivity::class.java).run { listOf(getIntExtra("code_id", 0), getIntExtra("ads_count", 0)) })
    }
}
