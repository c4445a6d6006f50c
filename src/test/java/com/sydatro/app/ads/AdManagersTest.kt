package com.sydatro.app.ads

import android.app.Activity
import android.content.Context
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.StandInAds.loadsStarted
import com.google.android.gms.ads.TestAds
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.data.model.AdSettingsData
import com.sydatro.app.ui.MySessionsActivity
import com.sydatro.app.waitFor
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ad managers as the app joins them: the start fetches the backend's ad settings and hands them on. */
@RunWith(RobolectricTestRunner::class)
class AdManagersTest {
    companion object {
        /**
         * Separate unit ids, so loadsStarted counts each ad format on its own.
         */
        const val REWARDED = "test/rewarded"
        const val INTERSTITIAL = "test/interstitial"
        const val BANNER = "test/banner"
        const val NATIVE = "test/native"

        @BeforeClass @JvmStatic
        fun startBackend() {
            // Rewarded ads are limited to 2 an hour and 3 a day and set to 8 per unlock, which the
            // manager clamps.
            TestServer.start("""{"ad_settings": {"rewarded_ads_enabled": true, "has_rewarded_ads": true,
                "admob_rewarded_unit_id": "$REWARDED", "max_rewarded_per_hour": 2, "max_rewarded_per_day": 3,
                "rewarded_ads_per_unlock": 8, "interstitial_ads_enabled": true, "admob_interstitial_unit_id": "$INTERSTITIAL",
                "banner_ads_enabled": true, "admob_banner_unit_id": "$BANNER",
                "native_ads_enabled": true, "admob_native_unit_id": "$NATIVE"}}""")
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(getMainLooper())
    /**
     * The getters call getInstance on every use rather than holding one instance.
     */
    private val rewarded get() = RewardedAdManager.getInstance(app)
    private val interstitial get() = InterstitialAdManager.getInstance(app)
    private val banner get() = BannerAdManager.getInstance(app)
    private val native get() = NativeAdManager.getInstance(app)
    private val rates get() = app.getSharedPreferences("rewarded_ad_prefs", Context.MODE_PRIVATE)

    /** Waits until the app's settings fetch has reached the managers. */
    private fun awaitAppSettings() =
        waitFor { app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).contains("cached_rewarded_ads_enabled") }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    // Runs before the app's settings fetch reaches the paused main looper, so the app builds fresh managers.
    @Before
    fun freshManagers() {
        rewarded.destroy()
        interstitial.destroy()
        native.destroy()
        // Empty default settings leave the banner with no unit until the app's fetch arrives,
        // which the banner tests rely on.
        banner.updateSettings(AdSettingsData())
    }

    @After
    fun reset() {
        TestAds.failLoads = false
        banner.destroy()
        rewarded.destroy()
        interstitial.destroy()
    }

    @Test
    fun rewardedAdFromAppSettingsRewardsAndReportsRevenueWithAdsPerUnlockClamped() {
        awaitAppSettings()
        waitFor { rewarded.isAdReady() }
        // The server's 8 is clamped to 5.
        assertEquals(5, rewarded.rewardedAdsPerUnlock)
        val events = mutableListOf<String>()
        rewarded.showAd(activity(), object : RewardedAdManager.RewardCallback {
            override fun onRewardEarned(adSourceName: String) { events += "reward:$adSourceName" }
            override fun onAdDismissed(rewarded: Boolean) { events += "dismissed:$rewarded" }
            override fun onAdError(error: String) { events += error }
        })
        // Waits for both callbacks, for the replacement ad to load, and for the revenue report to
        // reach the backend.
        waitFor { events.size == 2 && rewarded.isAdReady() && TestServer.server.adRevenueRecords().isNotEmpty() }
        assertEquals(listOf("reward:AdMob Network", "dismissed:true"), events)
        assertEquals("2500", TestServer.server.adRevenueRecords().last()["revenue_micros"])

        rewarded.updateSettings(AdSettingsData(rewardedAdsPerUnlock = 0))
        // 0 is clamped up to 1, so the range is 1..5.
        assertEquals(1, rewarded.rewardedAdsPerUnlock)
        rewarded.restoreFromCache(9, REWARDED)
        // A cached 9 is clamped to 5 as well.
        assertEquals(5, rewarded.rewardedAdsPerUnlock)
        rewarded.destroy() // the next start reads the server's 8 from the cache
        assertEquals(5, rewarded.rewardedAdsPerUnlock)
    }

    @Test
    fun rewardedHourlyWindowRollsAndDailyCountHoldsUntilAnotherDay() {
        awaitAppSettings()
        // Robolectric keeps the wall clock real: time passing is the stored window start moving back.
        fun hourStartedLongAgo() = rates.edit().putLong("hourly_reset_time", System.currentTimeMillis() - 3_660_000).commit()
        // Starts with no recorded views or windows.
        rates.edit().clear().commit()
        rewarded.recordAdViewed()
        assertFalse(rewarded.isRateLimited())
        rewarded.recordAdViewed()
        // The second view in the hour reaches the limit of 2.
        assertTrue(rewarded.isRateLimited())
        assertFalse(rewarded.isRewardedAdsAvailable())
        var error: String? = null
        rewarded.showAd(activity(), object : RewardedAdManager.RewardCallback {
            override fun onRewardEarned(adSourceName: String) {}
            override fun onAdDismissed(rewarded: Boolean) {}
            override fun onAdError(message: String) { error = message }
        })
        // A rate-limited showAd reports "RATE_LIMITED" through onAdError instead of showing.
        assertEquals("RATE_LIMITED", error)

        hourStartedLongAgo()
        // A window start 61 minutes back begins a new hour, so the hourly count no longer limits.
        assertFalse(rewarded.isRateLimited())
        rewarded.recordAdViewed()
        hourStartedLongAgo()
        // The hourly count is cleared again, but 3 views today reach the daily limit.
        assertTrue(rewarded.isRateLimited()) // 3 today
        rates.edit().putString("daily_reset_date", "2000-01-01").commit()
        // A stored date other than today starts a new day's count.
        assertFalse(rewarded.isRateLimited())

        rewarded.updateSettings(AdSettingsData(maxRewardedPerHour = 0, maxRewardedPerDay = 0))
        repeat(4) { rewarded.recordAdViewed() }
        // A limit of 0 means no limit, so 4 views in a row are still allowed.
        assertFalse(rewarded.isRateLimited())
    }

    @Test
    fun interstitialFromAppSettingsShowsOnceAndIsReplaced() {
        waitFor { interstitial.isAdReady() }
        val before = loadsStarted(INTERSTITIAL)
        var dismissed = false
        interstitial.showAd(activity(), object : InterstitialAdManager.InterstitialCallback {
            override fun onInterstitialDismissed() { dismissed = true }
            override fun onInterstitialFailed() {}
        })
        waitFor { dismissed && interstitial.isAdReady() }
        // Exactly one new load after the show: the replacement ad.
        assertEquals(before + 1, loadsStarted(INTERSTITIAL))
    }

    @Test
    fun interstitialPreloadRetriesAfter10_20_40_80SecondsThenStops() {
        TestAds.failLoads = true
        val before = loadsStarted(INTERSTITIAL)
        waitFor { loadsStarted(INTERSTITIAL) == before + 1 } // the app's settings start a preload, which fails
        // Each retry comes a set delay after the previous failure: 1 ms before it the count is
        // unchanged, and at it one more load has started; e.g. retry 1 has before+1 loads until
        // 9.999 s and before+2 at 10 s.
        for ((retry, seconds) in listOf(10L, 20L, 40L, 80L).withIndex()) {
            looper.idleFor(Duration.ofSeconds(seconds).minusMillis(1))
            assertEquals("retry ${retry + 1} before ${seconds}s", before + 1 + retry, loadsStarted(INTERSTITIAL))
            looper.idleFor(Duration.ofMillis(1))
            assertEquals("retry ${retry + 1} at ${seconds}s", before + 2 + retry, loadsStarted(INTERSTITIAL))
        }
        TestAds.failLoads = false
        looper.idleFor(Duration.ofHours(1))
        // After four retries none follows, even an hour later with loads succeeding: 1 first load
        // plus 4 retries.
        assertEquals(before + 5, loadsStarted(INTERSTITIAL))
        interstitial.preloadAd() // a direct preload still loads
        looper.idle()
        // The direct preload succeeds, so the stopped retries did not disable the manager.
        assertTrue(interstitial.isAdReady())
    }

    @Test
    fun bannerAskedForBeforeSettingsLoadsWhenTheAppsSettingsArrive() {
        val activity = Robolectric.buildActivity(Activity::class.java).get() // does not run the main looper
        val container = FrameLayout(activity)
        val before = loadsStarted(BANNER)
        banner.loadBanner(activity, container)
        // Without settings the container stays hidden and no load starts.
        assertEquals(View.GONE, container.visibility)
        assertEquals(before, loadsStarted(BANNER))
        // waitFor idles the looper, letting the app's fetch arrive and the waiting banner load.
        waitFor { container.childCount == 1 }
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(BANNER, (container.getChildAt(0) as AdView).adUnitId)
        assertEquals(before + 1, loadsStarted(BANNER))
    }

    @Test
    fun bannerPendingForAFinishedActivityIsDroppedAndAFailedLoadStaysHidden() {
        awaitAppSettings()
        val settings = AdSettingsData(bannerAdsEnabled = true, admobBannerUnitId = BANNER)
        val before = loadsStarted(BANNER)
        // The app's settings are replaced by empty ones, so this request has to wait.
        banner.updateSettings(AdSettingsData())
        val finished = activity().apply { finish() }
        banner.loadBanner(finished, FrameLayout(finished))
        banner.updateSettings(settings)
        looper.idle()
        // When the settings arrive the activity has finished, so the waiting request never loads.
        assertEquals(before, loadsStarted(BANNER))

        val container = FrameLayout(finished)
        // Only the next load fails.
        TestAds.failNextLoad()
        banner.loadBanner(activity(), container)
        looper.idle()
        assertEquals(before + 1, loadsStarted(BANNER))
        assertEquals(View.GONE, container.visibility)
        // The load started but failed, so the container stays hidden and empty.
        assertEquals(0, container.childCount)
    }

    @Test
    fun mySessionsHeaderShowsTheNativeAdAndTheNextOneLoads() {
        waitFor { native.isAdAvailable() }
        val before = loadsStarted(NATIVE)
        // R.id.frame in MySessionsActivity is the header that receives the native ad.
        val header = Robolectric.buildActivity(MySessionsActivity::class.java).setup().get().findViewById<FrameLayout>(R.id.frame)
        waitFor { header.childCount == 1 }
        val ad = header.getChildAt(0) as NativeAdView
        val headline = ad.findViewById<TextView>(R.id.ad_headline)
        assertEquals("Test native ad", headline.text.toString())
        assertSame(headline, ad.headlineView)
        assertEquals("A native ad served by the ads stand-in.", ad.findViewById<TextView>(R.id.ad_body).text.toString())
        assertEquals("Open", ad.findViewById<Button>(R.id.ad_call_to_action).text.toString())
        assertEquals("Test advertiser", ad.findViewById<TextView>(R.id.ad_advertiser).text.toString())
        assertEquals(4.5f, ad.findViewById<RatingBar>(R.id.ad_stars).rating)
        assertTrue(ad.findViewById<ImageView>(R.id.ad_icon).drawable != null)
        assertEquals(1, ad.findViewById<MediaView>(R.id.ad_media).childCount)
        waitFor { native.isAdAvailable() }
        // Showing the ad starts exactly one load for the next one.
        assertEquals(before + 1, loadsStarted(NATIVE))
    }

    @Test
    fun nativeGivesNoViewWhenDisabledOrWithoutAnAdAndReportsAFailedLoad() {
        waitFor { native.isAdAvailable() }
        val container = FrameLayout(app)
        native.updateSettings(false, NATIVE)
        // Disabled, no view is given, even with a unit id.
        assertNull(native.populateNativeAdView(container))
        native.updateSettings(true, NATIVE)
        native.destroy()
        // Destroyed, there is no ad to show, and the container is left untouched.
        assertNull(native.populateNativeAdView(container))
        assertEquals(0, container.childCount)

        var failed = false
        TestAds.failNextLoad()
        native.loadAd(object : NativeAdManager.NativeAdCallback {
            override fun onNativeAdLoaded() {}
            override fun onNativeAdFailed() { failed = true }
        })
        // A failed load is reported through onNativeAdFailed.
        waitFor { failed }

        // Asked for from another thread, then turned off before the posted load runs: the load asked for runs.
        val before = loadsStarted(NATIVE)
        // join() makes sure the load has been posted before the settings change.
        thread { native.loadAd(null) }.join()
        native.updateSettings(false, null)
        looper.idle()
        // Exactly one load: the request follows the settings in force when it was made.
        assertEquals(before + 1, loadsStarted(NATIVE))
    }
}
