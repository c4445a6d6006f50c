package com.sydatro.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.sydatro.app.ads.AppOpenAdManager
import com.sydatro.app.ads.BannerAdManager
import com.sydatro.app.ads.InterstitialAdManager
import com.sydatro.app.ads.NativeAdManager
import com.sydatro.app.ads.RewardedAdManager
import com.sydatro.app.data.model.AdSettingsData
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start-up jobs of SydaTroApplication.onCreate against the backend stand-in. Robolectric runs
 * onCreate once per test with empty preferences; [restart] runs it again over what a test saved, as
 * the next start of the app would.
 */
@RunWith(RobolectricTestRunner::class)
class SydaTroApplicationTest {
    companion object {
        /**
         * Every manager's setting has its own value, such as 4 ads per unlock and a webview count
         * of 3, so each can be traced into managers and preferences.
         */
        private const val SEED = """{"ad_settings": {
            "rewarded_ads_enabled": true, "has_rewarded_ads": true, "rewarded_ads_per_unlock": 4,
            "admob_rewarded_unit_id": "unit-rewarded", "webview_count": 3, "tapjoy_enabled": true,
            "banner_ads_enabled": true, "admob_banner_unit_id": "unit-banner",
            "interstitial_ads_enabled": true, "admob_interstitial_unit_id": "unit-interstitial",
            "app_open_ads_enabled": true, "admob_app_open_unit_id": "unit-app-open",
            "native_ads_enabled": true, "admob_native_unit_id": "unit-native"}}"""
        private const val HOUR = 3_600_000L

        @BeforeClass @JvmStatic
        fun startServer() {
            // Started before Robolectric creates the Application for the first test, so its
            // onCreate already talks to this server.
            TestServer.start(SEED)
        }
    }

    private val app = RuntimeEnvironment.getApplication() as SydaTroApplication
    private val prefs = app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
    private val systemLocale = Locale.getDefault()

    @Before
    fun startSettled() {
        // Robolectric has already run onCreate for this test; its fetch must end before the test
        // changes preferences.
        waitFor { startupJobsDone() }
        // Activities of earlier tests stay registered with AppCompat, which would recreate them on a
        // night-mode change; at a real start there are none.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
    }

    @After
    fun restoreDefaults() {
        // Both the default night mode and the default locale are process-wide and would leak into
        // the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        Locale.setDefault(systemLocale)
    }

    private fun restart() {
        // Set back to false before onCreate runs again, as it is in a fresh process.
        SydaTroApplication::class.java.getDeclaredField("isAdSettingsLoaded").apply { isAccessible = true }.setBoolean(null, false)
        app.onCreate()
        waitFor { startupJobsDone() }
    }

    /** The coroutines onCreate launched (ad settings, push token) have all ended. */
    private fun startupJobsDone(): Boolean {
        // The coroutines onCreate launched are children of the scope's Job; with none active, or
        // none launched, this is true.
        val scope = SydaTroApplication::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(app) as CoroutineScope
        return scope.coroutineContext.job.children.none { it.isActive }
    }

    @Test
    fun appliesTheSavedDarkModeAndLanguage() {
        // commit() writes synchronously, so the restart reads both values.
        prefs.edit().putInt("dark_mode", AppCompatDelegate.MODE_NIGHT_YES).putString("language", "nl").commit()
        restart()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("nl", Locale.getDefault().language)

        prefs.edit().remove("dark_mode").commit()
        restart()
        // Without a saved value the mode is the follow-system default, not the previously applied
        // one.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun fetchesAdSettingsIntoTheFiveManagersAndCachesThem() {
        // Sets every manager to an empty or disabled state first, so the assertions show that the
        // fetch set each one again.
        RewardedAdManager.getInstance(app).destroy()
        InterstitialAdManager.getInstance(app).destroy()
        BannerAdManager.getInstance(app).updateSettings(AdSettingsData())
        NativeAdManager.getInstance(app).updateSettings(false, null)
        AppOpenAdManager.getInstance(app).updateSettings(false, null, 0)
        // Empties the preferences except for a fresh cleanup time and the push token and language,
        // so only the ad caches start empty.
        prefs.edit().clear().putLong("last_cache_cleanup", System.currentTimeMillis())
            .putString("fcm_token", prefs.getString("fcm_token", null)).putString("fcm_language", Locale.getDefault().language).commit()
        // Cleared so that the App Open log line found below comes from this restart.
        ShadowLog.reset()
        restart()

        val rewarded = RewardedAdManager.getInstance(app)
        assertEquals(4, rewarded.rewardedAdsPerUnlock)
        assertTrue(rewarded.isRewardedAdsAvailable())
        waitFor { rewarded.isAdReady() }
        assertTrue(BannerAdManager.getInstance(app).isBannerAvailable())
        assertTrue(InterstitialAdManager.getInstance(app).isInterstitialEnabled())
        assertTrue(NativeAdManager.getInstance(app).isNativeEnabled())
        // The App Open manager is checked only through its log message.
        assertTrue(ShadowLog.getLogsForTag("AppOpenAdManager").any { it.msg == "Loading App Open Ad..." })
        assertEquals(3, prefs.getInt("webview_count", 0))
        assertTrue(prefs.getBoolean("tapjoy_enabled", false))
        assertEquals(4, prefs.getInt("cached_rewarded_ads_per_unlock", 0))
        assertEquals("unit-rewarded", prefs.getString("cached_rewarded_unit_id", null))
        assertTrue(prefs.getBoolean("cached_rewarded_ads_enabled", false))
        assertTrue(prefs.getBoolean("cached_banner_ads_enabled", false))
        assertTrue(prefs.getBoolean("cached_interstitial_ads_enabled", false))
    }

    @Test
    fun aFailedFetchRestoresTheCachedRewardedSettings() {
        val rewarded = RewardedAdManager.getInstance(app)
        prefs.edit().putInt("cached_rewarded_ads_per_unlock", 2).putString("cached_rewarded_unit_id", "unit-cached").commit()
        // With the server stopped the fetch fails, and the app must fall back to the cached
        // values.
        TestServer.server.stop()
        try {
            restart()
            // 2 comes from the cache written above, not from SEED's 4.
            assertEquals(2, rewarded.rewardedAdsPerUnlock)

            // Cached as disabled: nothing is restored.
            prefs.edit().putBoolean("cached_rewarded_ads_enabled", false).putInt("cached_rewarded_ads_per_unlock", 3).commit()
            restart()
            // Still 2: a cache marked disabled is not restored, even though it now holds 3.
            assertEquals(2, rewarded.rewardedAdsPerUnlock)
        } finally {
            // start() stops any running server first, so later tests get a fresh one serving SEED.
            TestServer.start(SEED)
        }
    }

    @Test
    fun clearsOldWebViewCacheFilesAtMostEverySixHours() {
        val dir = File(app.cacheDir, "WebView/Default").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // One file 7 hours old and one 5 hours old, either side of the six-hour limit.
        val old = File(dir, "old").apply { writeText("x"); setLastModified(now - 7 * HOUR) }
        val recent = File(dir, "recent").apply { writeText("x"); setLastModified(now - 5 * HOUR) }

        // A cleanup 5 hours ago: none now.
        prefs.edit().putLong("last_cache_cleanup", now - 5 * HOUR).commit()
        restart()
        assertTrue(old.exists())
        // The recorded time is unchanged, so no cleanup ran.
        assertEquals(now - 5 * HOUR, prefs.getLong("last_cache_cleanup", 0))

        // 7 hours ago: files older than 6 hours go and the time is recorded.
        prefs.edit().putLong("last_cache_cleanup", now - 7 * HOUR).commit()
        restart()
        // The cleanup finishes after start-up, so the test waits until it records a time no
        // earlier than now.
        waitFor { prefs.getLong("last_cache_cleanup", 0) >= now }
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
