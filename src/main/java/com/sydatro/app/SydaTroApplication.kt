/*
 * Startup wiring for the app process: it applies the saved night mode and locale, then initializes
 * ApiClient and ViewerAuthManager before any background work starts. Three coroutines then run on
 * a shared IO scope. One fetches ad settings through ApiClient.service, passes them to the ad
 * manager singletons on the main thread, and caches part of them. One clears WebView cache, at
 * most once every six hours. One refreshes the FCM token. All of them share the "sydatro_prefs"
 * file, and isAdSettingsLoaded reports when the ad settings fetch attempt has finished.
 */
package com.sydatro.app

import android.app.Application
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import app.api.ApiClient
import app.device.LocaleHelper
import app.fcm.FcmRegistrar
import logging.AppLogger
import com.sydatro.app.ads.AppOpenAdManager
import com.sydatro.app.ads.BannerAdManager
import com.sydatro.app.ads.InterstitialAdManager
import com.sydatro.app.ads.NativeAdManager
import com.sydatro.app.ads.RewardedAdManager
import com.sydatro.app.data.ViewerAuthManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SydaTroApplication : Application() {
    
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope or its
     * sibling jobs, and nothing in this class ever cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    companion object {
        // Volatile makes the write from the IO coroutine visible to readers on other threads; only
        // this class can set it, and it stays false until a fetch attempt ends.
        @Volatile
        var isAdSettingsLoaded = false
            private set
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // Apply saved dark mode preference
        val prefs = getSharedPreferences("sydatro_prefs", MODE_PRIVATE)
        // With no stored value it falls back to following the system, and any stored int is passed
        // to setDefaultNightMode unchanged.
        val darkMode = prefs.getInt("dark_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(darkMode)
        
        // Apply saved language preference
        LocaleHelper.applySavedLocale(this)
        
        // Initialize API client
        ApiClient.init(this)
    
        // Initialize Viewer Auth Manager
        ViewerAuthManager.initialize(this)
        
        // Fetch ad settings eagerly
        fetchAdSettings()
        
        // Clear old WebView cache periodically (at most every 6 hours)
        clearOldWebViewCache()
        
        // Initialize FCM token
        scope.launch {
            try {
                // A failure here is only logged, so it cannot crash startup or affect the other
                // jobs on the scope.
                FcmRegistrar.updateFcmToken(this@SydaTroApplication)
            } catch (e: Exception) {
                AppLogger.log("App", "FCM init failed: ${e.message}")
            }
        }
    }
    
    /**
     * Clear WebView cache files older than 6 hours,
     * unless a cleanup already ran within the last 6 hours.
     */
    private fun clearOldWebViewCache() {
        val prefs = getSharedPreferences("sydatro_prefs", MODE_PRIVATE)
        val lastCleanup = prefs.getLong("last_cache_cleanup", 0)
        val now = System.currentTimeMillis()
        // This is 21,600,000 ms, and the L suffix keeps the multiplication in Long.
        val sixHoursMs = 6 * 60 * 60 * 1000L
        
        // On first launch lastCleanup is 0, so the difference is huge and the cleanup runs; if the
        // last cleanup was two hours ago, 7,200,000 < 21,600,000 and the method returns.
        if (now - lastCleanup < sixHoursMs) {
            return // Skip cleanup - done recently
        }
        
        // The throttle check runs synchronously, but the cleanup itself runs in the background,
        // and an exception anywhere below skips the timestamp write, so the next launch tries
        // again.
        scope.launch {
            try {
                // Clear WebView cache on main thread
                withContext(Dispatchers.Main) {
                    // A WebView has to be created on the main thread; this throwaway instance
                    // exists only to call clearCache(true), which also drops disk files, and is
                    // destroyed right after.
                    val tempWebView = WebView(this@SydaTroApplication)
                    tempWebView.clearCache(true)
                    tempWebView.destroy()
                }
                
                // Also clear WebView cache directory files
                val webViewCacheDir = File(cacheDir, "WebView")
                if (webViewCacheDir.exists() && webViewCacheDir.isDirectory) {
                    // The cutoff uses the now captured before launch, so with now at 30,000,000
                    // only files modified before 8,400,000 are deleted.
                    val sixHoursAgo = now - sixHoursMs
                    webViewCacheDir.walkTopDown().forEach { file ->
                        if (file.isFile && file.lastModified() < sixHoursAgo) {
                            // Directories are never removed because only entries passing isFile
                            // reach this call, and a failed delete is ignored.
                            file.delete()
                        }
                    }
                }
                
                // The timestamp is written only after both cleanup steps finished without
                // throwing.
                prefs.edit().putLong("last_cache_cleanup", now).apply()
                AppLogger.log("App", "Cache cleanup uitgevoerd")
            } catch (e: Exception) {
                AppLogger.log("App", "Cache cleanup fout: ${e.message}")
            }
        }
    }
    
    private fun fetchAdSettings() {
        scope.launch {
            try {
                // A suspend call running on the IO dispatcher; a network or parse failure jumps to
                // the catch block below.
                val response = ApiClient.service.getAdSettings()
                
                if (response.success && response.data != null) {
                    // A null rewarded unit id is cached as an empty string, which
                    // restoreCachedAdSettings treats the same as no cache.
                    val settings = response.data
                    
                    // Update managers on main thread
                    kotlinx.coroutines.withContext(Dispatchers.Main) {
                        // Update Rewarded Ad Manager
                        val rewardedManager = RewardedAdManager.getInstance(this@SydaTroApplication)
                        // The manager gets the new settings before loadAd is called on it.
                        rewardedManager.updateSettings(settings)
                        
                        // Preload the ad if rewarded ads are available
                        if (settings.hasRewardedAds) {
                            rewardedManager.loadAd()
                        }
                        
                        // Update Banner Ad Manager
                        BannerAdManager.getInstance(this@SydaTroApplication).updateSettings(settings)
                        
                        // Update Interstitial Ad Manager
                        InterstitialAdManager.getInstance(this@SydaTroApplication)
                            .updateSettings(settings.admobInterstitialUnitId, settings.interstitialAdsEnabled)
                        
                        // Update App Open Ad Manager
                        AppOpenAdManager.getInstance(this@SydaTroApplication).updateSettings(
                            settings.appOpenAdsEnabled,
                            settings.admobAppOpenUnitId,
                            settings.appOpenAdIntervalMinutes
                        )
                        
                        // Update Native Ad Manager
                        NativeAdManager.getInstance(this@SydaTroApplication).updateSettings(
                            settings.nativeAdsEnabled,
                            settings.admobNativeUnitId
                        )
                    }
                    
                    // Cache key ad settings for the next startup
                    getSharedPreferences("sydatro_prefs", MODE_PRIVATE).edit()
                        .putInt("webview_count", settings.webviewCount)
                        .putBoolean("tapjoy_enabled", settings.tapjoyEnabled)
                        .putInt("cached_rewarded_ads_per_unlock", settings.rewardedAdsPerUnlock)
                        .putBoolean("cached_rewarded_ads_enabled", settings.rewardedAdsEnabled)
                        .putBoolean("cached_banner_ads_enabled", settings.bannerAdsEnabled)
                        .putBoolean("cached_interstitial_ads_enabled", settings.interstitialAdsEnabled)
                        .putString("cached_rewarded_unit_id", settings.admobRewardedUnitId ?: "")
                        .apply()
                    
                    // Of the values cached above, only the rewarded ones are read back in this
                    // class, by restoreCachedAdSettings.
                    AppLogger.log("App", "Ad settings loaded & cached: rewarded=${settings.rewardedAdsEnabled}, banner=${settings.bannerAdsEnabled}, adsPerUnlock=${settings.rewardedAdsPerUnlock}, webviewCount=${settings.webviewCount}, tapjoy=${settings.tapjoyEnabled}")
                }
                
                // Mark settings as loaded, even when the response had no data
                isAdSettingsLoaded = true
            } catch (e: Exception) {
                // On failure only the rewarded manager is restored from cache, and the banner,
                // interstitial, app open and native managers receive no settings.
                AppLogger.log("App", "Failed to fetch ad settings: ${e.message}")
                // Fall back to cached ad settings
                kotlinx.coroutines.withContext(Dispatchers.Main) {
                    // withContext suspends until the restore finishes, so isAdSettingsLoaded is
                    // set only after the cached values are applied.
                    restoreCachedAdSettings()
                }
                // Mark as loaded even on error
                isAdSettingsLoaded = true
            }
        }
    }
    
    /**
     * Restore cached ad settings for offline fallback.
     * Ensures rewarded ad manager knows the correct adsPerUnlock even when network fails.
     */
    private fun restoreCachedAdSettings() {
        val prefs = getSharedPreferences("sydatro_prefs", MODE_PRIVATE)
        // The defaults mean nothing is restored if no fetch has ever succeeded; if the last fetch
        // stored enabled=true, 3 ads per unlock and a non-empty unit id, restoreFromCache(3, id)
        // is called.
        val hasCached = prefs.getBoolean("cached_rewarded_ads_enabled", false)
        val cachedAdsPerUnlock = prefs.getInt("cached_rewarded_ads_per_unlock", 1)
        val cachedUnitId = prefs.getString("cached_rewarded_unit_id", "") ?: ""
        if (hasCached && cachedUnitId.isNotEmpty()) {
            RewardedAdManager.getInstance(this@SydaTroApplication)
                .restoreFromCache(cachedAdsPerUnlock, cachedUnitId)
            // Only the first 20 characters of the unit id are logged.
            AppLogger.log("App", "Restored cached ad settings: adsPerUnlock=$cachedAdsPerUnlock, unitId=${cachedUnitId.take(20)}...")
        } else {
            AppLogger.log("App", "No cached ad settings available")
        }
    }
}
