/*
 * Shared test helpers and Robolectric tests of PremiumChoiceActivity, run against a TestServer on
 * the bundled seed with two rewarded ads per unlock and two per hour. freshAdManagers resets the
 * singleton ad managers before each test, and logIn stores a verified viewer session.
 * startedActivity scans the application's started intents until one of the wanted class appears.
 * throughInfo follows the path through UnlockInfoActivity to the ad viewer's intent. The tests
 * cover premium options paid in credits, rewarded ads with a cooldown, falling back from rewarded
 * ads to an interstitial and then to smartlinks, and extend mode returning a time_text result.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.api.ApiClient
import app.device.DeviceFingerprint
import com.google.android.gms.ads.TestAds
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.ads.InterstitialAdManager
import com.sydatro.app.ads.RewardedAdManager
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.waitFor
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The bundled seed, with two rewarded ads per unlock and two an hour. */
internal fun unlockSeed() = backend.BackendStandIn::class.java.getResource("/seed.json")!!.readText()
    .replace("\"rewarded_ads_per_unlock\": 1", "\"rewarded_ads_per_unlock\": 2")
    .replace("\"max_rewarded_per_hour\": 3", "\"max_rewarded_per_hour\": 2")

/** Fresh ad managers (singletons outlive tests), set up as the app does; an interstitial preloads, then loads fail without [rewardedFill]. */
internal fun freshAdManagers(app: Application, rewardedFill: Boolean = true) {
    // Both managers are destroyed first because their singleton state outlives each test.
    RewardedAdManager.getInstance(app).destroy()
    InterstitialAdManager.getInstance(app).destroy()
    // The settings come from the seeded server, so each manager uses the seed's unit ids and
    // enabled flags.
    val settings = runBlocking { ApiClient.service.getAdSettings() }.data!!
    InterstitialAdManager.getInstance(app).updateSettings(settings.admobInterstitialUnitId, settings.interstitialAdsEnabled)
    // failLoads is set after the interstitial is configured and before the rewarded ad, so the
    // interstitial preloads and later loads fail when fill is off.
    TestAds.failLoads = !rewardedFill
    RewardedAdManager.getInstance(app).updateSettings(settings)
    // Draining the looper lets the ad loads started above finish before the test begins.
    idle()
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Logs in with the seed's viewer and stores the session with the last argument true, unlike the
 * unverified viewer in MainActivityTest.
 */
internal fun logIn(email: String = "viewer@example.com", password: String = "secret123") =
    runBlocking { ApiClient.service.viewerLogin(mapOf("email" to email, "password" to password)) }
    .let { ViewerAuthManager.saveSession(it.authToken!!, it.viewerId!!, it.email, it.name, it.creditBalance, true) }
internal fun Activity.view(id: Int): View = findViewById(id)
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Idling after the click runs the work the click posts before the test checks the result.
 */
internal fun Activity.click(id: Int) = view(id).performClick().also { idle() }
/**
 * Waits until the container holds exactly count options, then returns it.
 */
internal fun Activity.options(count: Int) =
    findViewById<LinearLayout>(R.id.premiumOptionsContainer).also { c -> waitFor { c.childCount == count } }

/** Opens UnlockInfoActivity as the app started it and taps Continue (no premium found): the ad viewer's intent. */
internal fun throughInfo(): Intent {
    Robolectric.buildActivity(UnlockInfoActivity::class.java, startedActivity(UnlockInfoActivity::class.java))
        .setup().get().click(R.id.btn_continue)
    return startedActivity(AdViewerActivity::class.java)
}

/** Waits for the app to start an activity of [cls] (passing over others); answers its intent. */
internal fun startedActivity(cls: Class<*>): Intent {
    // The application's shadow records starts from every activity, so a start from any screen is
    // found.
    val started = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    waitFor {
        // Takes intents until one of cls turns up; break leaves the loop when the queue is empty.
        // Other intents are thrown away, and found keeps its value across waitFor's retries.
        while (found == null) found = (started.nextStartedActivity ?: break).takeIf { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

@RunWith(RobolectricTestRunner::class)
class PremiumChoiceActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.start(unlockSeed())
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts logged out; tests that need a viewer call logIn.
        ViewerAuthManager.clearSession()
        freshAdManagers(app)
    }

    @After
    fun tearDown() {
        // Loads succeed again for later tests.
        TestAds.failLoads = false
    }

    /** As VerifyCodeCoroutine starts it for website code w1234. */
    private fun open(rewardedMinutes: Int = 30, intent: Intent = Intent(app, PremiumChoiceActivity::class.java)
        .putExtra("code_id", 1).putExtra("website_name", "Demo News").putExtra("rewarded_ad_minutes", rewardedMinutes)
        .putExtra("premium_content_type", "website").putExtra("premium_content_id", 11)
        .putStringArrayListExtra("smartlink_urls", arrayListOf("https://ads.example/smartlink/1"))
    ) = Robolectric.buildActivity(PremiumChoiceActivity::class.java, intent).setup().get().also { idle() }

    @Test
    fun premiumUnlocksThenShowsTheActivePremiumCountingDown() {
        logIn()
        val activity = open()
        // A logged-in viewer sees two premium options, and the first is 24 hours for 10 credits.
        val option = activity.options(2).getChildAt(0) as TextView
        assertEquals("24 hours · 10 credits", option.text.toString())
        option.performClick()
        startedActivity(MySessionsActivity::class.java)

        // Reopening the screen shows the active premium counting down from 23:59:xx.
        val again = open()
        waitFor { again.view(R.id.premiumActiveRow).visibility == View.VISIBLE }
        assertTrue(again.text(R.id.txtPremiumTimeLeft).matches(Regex("23:59:\\d\\d")))
    }

    @Test
    fun premiumRefusedForLackOfCreditsAndLoggedOutGoesToLogin() {
        logIn()
        val activity = open()
        activity.options(2).getChildAt(1).performClick() // 7 days: 50 credits, the viewer has 25 at most
        // The refusal shows a toast and the screen stays open.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Not enough credits") == true }
        assertFalse(activity.isFinishing)

        ViewerAuthManager.clearSession()
        // Logged out, choosing an option opens the login screen instead.
        activity.options(2).getChildAt(0).performClick()
        startedActivity(ViewerLoginActivity::class.java)
    }

    @Test
    fun rewardedAdsAreCountedWithCooldownThenUnlock() {
        // The visitor token from verifying the code is later used to look up the unlocked session.
        val visitorToken = runBlocking { ApiClient.service.verifyCode("w1234") }.visitorToken!!
        val activity = open()
        activity.click(R.id.btnWatchAd)
        assertEquals("Ads watched: 1 of 2", activity.text(R.id.txtAdsProgress))
        // After one ad the button is disabled for a cooldown, and a reopened screen keeps it
        // disabled.
        assertFalse(activity.view(R.id.btnWatchAd).isEnabled)
        assertFalse(open().view(R.id.btnWatchAd).isEnabled) // a reopened screen resumes the cooldown (ad_cooldown_until)

        // Eleven seconds of looper time pass the cooldown, so the second ad of two completes the
        // unlock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        activity.click(R.id.btnWatchAd)
        startedActivity(MySessionsActivity::class.java)
        val session = runBlocking { ApiClient.service.getMySessions(visitorToken, "", 0) }.websiteSessions!!.single()
        // The unlock gives the 30 rewarded minutes passed by open().
        assertTrue(session.secondsRemaining in 29 * 60..30 * 60)
        waitFor { TestServer.server.adRevenueRecords().any { it["content_id"] == "11" } } // setContentContext
        // Two ads an hour is the seed's limit, so two recorded views reach it.
        assertTrue(RewardedAdManager.getInstance(app).isRateLimited()) // both views recorded
    }

    @Test
    fun noRewardedFillFallsBackToInterstitialThenToNoAds() {
        freshAdManagers(app, rewardedFill = false)
        open().click(R.id.btnWatchAd)
        startedActivity(MySessionsActivity::class.java) // unlocked once the interstitial was dismissed

        val second = open() // and now no interstitial loads either
        second.click(R.id.btnWatchAd)
        // With neither rewarded nor interstitial fill, the screen shows its no-ads message.
        assertEquals(View.VISIBLE, second.view(R.id.txtNoAds).visibility)
        second.click(R.id.btnSmartlinks)
        val viewer = throughInfo()
        // The smartlink path passes the intent's URLs and content type on to the ad viewer.
        assertEquals(listOf("https://ads.example/smartlink/1"), viewer.getStringArrayListExtra("smartlink_urls"))
        assertEquals("website", viewer.getStringExtra("content_type"))

        // With 0 rewarded minutes the watch button takes the free path, which goes through the
        // info screen carrying code_id 1.
        open(rewardedMinutes = 0).click(R.id.btnWatchAd) // the free path
        assertEquals(1, throughInfo().getIntExtra("code_id", 0))
    }

    @Test
    fun extendingASessionWithAdsOrPremiumAnswersTheTimeText() {
        val deviceId = DeviceFingerprint.getDeviceId(app)
        val stream = runBlocking { ApiClient.service.verifyStreamCode("s4321", "", deviceId) }
        // expires_at is one hour ahead in local time, so the screen's countdown starts at 59:xx.
        val extend = Intent(app, PremiumChoiceActivity::class.java).putExtra("is_extend", true)
            .putExtra("session_id", stream.sessionId!!).putExtra("rewarded_ad_minutes", 45)
            .putExtra("premium_content_type", "stream").putExtra("premium_content_id", 21).putExtra("expires_at",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + 3_600_000)))
        // Reads the remaining seconds of this device's only stream session.
        fun secondsLeft() = runBlocking { ApiClient.service.getMySessions("", deviceId, 0) }.streamSessions!!.single().secondsRemaining

        val byAds = open(intent = extend)
        assertTrue(byAds.text(R.id.countdown_text).matches(Regex("59:\\d\\d")))
        byAds.click(R.id.btnWatchAd)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        byAds.click(R.id.btnWatchAd)
        waitFor { byAds.isFinishing }
        // In extend mode, two ads finish the screen with a result whose time_text is the rewarded
        // minutes, here 45.
        assertEquals("45 minutes", shadowOf(byAds).resultIntent.getStringExtra("time_text"))
        assertTrue(secondsLeft() in 44 * 60..45 * 60)

        logIn()
        val byPremium = open(intent = extend)
        // When extending, a logged-in viewer sees only one premium option, and choosing it answers
        // with "24 hours".
        byPremium.options(1).getChildAt(0).performClick()
        waitFor { byPremium.isFinishing }
        assertEquals("24 hours", shadowOf(byPremium).resultIntent.getStringExtra("time_text"))
        assertTrue(secondsLeft() > 24 * 3600)
    }
}
