/*
 * Manages one rewarded ad through AdMob mediation. It loads the ad on the main thread with a
 * 30-second timeout and backoff retries, shows it with reward and dismiss callbacks, sends
 * paid-event revenue to the backend, and enforces hourly and daily view caps stored in
 * SharedPreferences. The unit ID comes from the constructor cache, updateSettings or
 * restoreFromCache, and the last two start AdMob initialization. A loadAd call made before
 * initialization completes is queued through pendingPreload and replayed by the init listener.
 * showAd uses up the loaded ad and reloads after dismissal or a show failure, but only
 * recordAdViewed advances the counters that isRateLimited reads.
 */
package com.sydatro.app.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.api.ApiClient
import logging.AppLogger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.sydatro.app.data.model.AdSettingsData
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RewardedAdManager(private val context: Context) {
    
    /**
     * The rate-limit counters live in their own preferences file, separate from the
     * "sydatro_prefs" file that holds the cached settings.
     */
    companion object {
        private const val TAG = "RewardedAdManager"
        private const val PREFS_NAME = "rewarded_ad_prefs"
        private const val KEY_HOURLY_COUNT = "hourly_ad_count"
        private const val KEY_HOURLY_RESET = "hourly_reset_time"
        private const val KEY_DAILY_COUNT = "daily_ad_count"
        private const val KEY_DAILY_RESET = "daily_reset_date"
        
        @Volatile
        private var instance: RewardedAdManager? = null
        
        /**
         * Double-checked locking keeps the singleton single. Only the application context is kept,
         * and the context passed on later calls is ignored once an instance exists.
         */
        fun getInstance(context: Context): RewardedAdManager {
            return instance ?: synchronized(this) {
                instance ?: RewardedAdManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * The one loaded ad. It is non-null only between a successful load and its dismissal, a show
     * failure or destroy.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * The session and content IDs are attached to revenue reports and stay until the next
     * setContentContext call.
     */
    private var currentSessionId: Int? = null
    private var currentContentType: String? = null
    private var currentContentId: Int? = null
    private var rewardedUnitId: String? = null
    /**
     * These caps are defaults until updateSettings runs. A value of 0 or less switches that cap
     * off in isRateLimited.
     */
    private var maxPerHour = 3
    private var maxPerDay = 10
    private var adSettings: AdSettingsData? = null
    /**
     * Only one load callback is held, so a newer caller replaces an older one, which then never
     * hears back.
     */
    private var loadCallback: LoadCallback? = null
    private var rewardCallback: RewardCallback? = null
    private var isLoading = false
    /**
     * The start time lets loadAd treat an isLoading flag older than LOADING_TIMEOUT_MS as stale.
     */
    private var loadingStartTime = 0L
    private var loadingTimeoutRunnable: Runnable? = null
    private val LOADING_TIMEOUT_MS = 30_000L
    private var admobInitialized = false
    /**
     * This flag is set when loadAd runs before AdMob has initialized and is consumed by the init
     * completion listener.
     */
    private var pendingPreload = false
    /**
     * The retry count is reset to 0 on a successful load or destroy. It drives the backoff delay
     * in scheduleRetry.
     */
    private var retryCount = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val MAX_RETRY_COUNT = 5
    private val INITIAL_RETRY_DELAY_MS = 15_000L

    /**
     * The value is always clamped to 1..5 wherever it is written.
     */
    var rewardedAdsPerUnlock: Int = 1
        private set

    /**
     * A single shared Runnable lets removeCallbacks cancel a pending automatic retry. It reloads
     * without a callback.
     */
    private val retryRunnable = Runnable { loadAd() }

    interface LoadCallback {
        fun onAdLoaded(adSourceName: String)
        fun onAdFailedToLoad(error: String)
    }

    interface RewardCallback {
        fun onRewardEarned(adSourceName: String)
        fun onAdDismissed(rewarded: Boolean)
        fun onAdError(error: String)
    }

    /**
     * Restores the last cached unit ID and ads-per-unlock so they are usable before fresh settings
     * arrive. An empty cached ID counts as none. AdMob is not initialized here.
     */
    init {
        val cachedUnitId = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            .getString("cached_rewarded_unit_id", null)
        rewardedUnitId = cachedUnitId?.takeIf { it.isNotEmpty() }
        rewardedAdsPerUnlock = context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            .getInt("cached_rewarded_ads_per_unlock", 1).coerceIn(1, 5)
    }

    fun setContentContext(sessionId: Int?, contentType: String?, contentId: Int?) {
        currentSessionId = sessionId
        currentContentType = contentType
        currentContentId = contentId
    }

    /**
     * The unit ID is replaced even when the settings carry null. AdMob is initialized only when
     * rewarded ads are enabled and a non-empty ID is present.
     */
    fun updateSettings(settings: AdSettingsData) {
        adSettings = settings
        rewardedUnitId = settings.admobRewardedUnitId
        maxPerHour = settings.maxRewardedPerHour
        maxPerDay = settings.maxRewardedPerDay
        rewardedAdsPerUnlock = settings.rewardedAdsPerUnlock.coerceIn(1, 5)
        AppLogger.log(TAG, "Settings updated: rewarded=${settings.rewardedAdsEnabled}, unitId=${rewardedUnitId?.take(20)}..., maxHour=$maxPerHour, maxDay=$maxPerDay, adsPerUnlock=$rewardedAdsPerUnlock")
        if (settings.rewardedAdsEnabled && !rewardedUnitId.isNullOrEmpty()) {
            initializeAdMob()
        }
    }

    /**
     * Unlike updateSettings, this does not check an enabled flag and initializes AdMob whenever
     * the ID is non-empty.
     */
    fun restoreFromCache(adsPerUnlock: Int, unitId: String) {
        rewardedAdsPerUnlock = adsPerUnlock.coerceIn(1, 5)
        rewardedUnitId = unitId
        if (unitId.isNotEmpty()) initializeAdMob()
    }

    /**
     * admobInitialized becomes true only inside the completion listener. That listener is also
     * where a load requested too early is replayed.
     */
    private fun initializeAdMob() {
        if (admobInitialized) return
        try {
            MobileAds.initialize(context) { initializationStatus ->
                admobInitialized = true
                val statusMap = initializationStatus.adapterStatusMap
                val adapterInfo = statusMap.entries.joinToString { "${it.key}: ${it.value.initializationState}" }
                AppLogger.log(TAG, "AdMob Mediation initialized. Adapters: $adapterInfo")
                if (pendingPreload) {
                    pendingPreload = false
                    AppLogger.log(TAG, "Triggering pending preload after AdMob init")
                    loadAd()
                }
            }
        } catch (e: Exception) {
            // A thrown exception is only logged, and admobInitialized stays false, so later loadAd
            // calls keep queueing as pending.
            AppLogger.log(TAG, "AdMob init error: ${e.message}")
        }
    }

    /**
     * Sends the report on an IO coroutine without waiting. The "revenue" field is always "0"; the
     * amount travels as revenue_micros.
     */
    private fun reportAdRevenue(adNetwork: String, revenueMicros: Long = 0, currencyCode: String = "EUR", precisionType: String = "estimated") {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val revenueData = mutableMapOf(
                    "ad_network" to adNetwork,
                    "ad_type" to "rewarded",
                    "revenue_micros" to revenueMicros.toString(),
                    "revenue" to "0",
                    "currency_code" to currencyCode,
                    "precision_type" to precisionType,
                    "device_id" to android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                )
                // The content fields are read when the coroutine runs, and each is added only if
                // set.
                currentSessionId?.let { revenueData["session_id"] = it.toString() }
                currentContentType?.let { revenueData["content_type"] = it }
                currentContentId?.let { revenueData["content_id"] = it.toString() }
                val response = ApiClient.service.recordAdRevenue(revenueData)
                if (response.success == true) {
                    AppLogger.log(TAG, "Revenue reported: network=$adNetwork, micros=$revenueMicros ${currencyCode}")
                } else {
                    AppLogger.log(TAG, "Revenue report failed: ${response.message}")
                }
            } catch (e: Exception) {
                AppLogger.log(TAG, "Revenue report error: ${e.message}")
            }
        }
    }

    /**
     * Each failed or timed-out load calls this. With a 15 s base, retries 1 to 5 wait 15, 30, 60,
     * 120 and 240 s; for example, retryCount 3 gives 15000 × 8 = 120 s. After the fifth retry no
     * more are scheduled until a success resets the count.
     */
    private fun scheduleRetry() {
        if (retryCount >= MAX_RETRY_COUNT) {
            AppLogger.log(TAG, "Max retries ($MAX_RETRY_COUNT) reached, stopping auto-retry")
            return
        }
        // Exponential backoff, capped at 16x the initial delay
        val delay = INITIAL_RETRY_DELAY_MS * (1L shl retryCount.coerceAtMost(4))
        retryCount++
        AppLogger.log(TAG, "Scheduling preload retry #$retryCount in ${delay/1000}s")
        // Removing before posting keeps at most one retry queued.
        mainHandler.removeCallbacks(retryRunnable)
        mainHandler.postDelayed(retryRunnable, delay)
    }

    /**
     * A live setting is written through to the cache, so later calls without settings return the
     * last known value. The default is false.
     */
    fun isSmartlinksEnabled(): Boolean {
        val enabled = adSettings?.smartlinksAdsEnabled
        if (enabled != null) {
            context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("smartlinks_ads_enabled_cache", enabled).apply()
            return enabled
        }
        return context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            .getBoolean("smartlinks_ads_enabled_cache", false)
    }

    /**
     * True when the ad type is enabled (live or cached), a unit ID exists and no cap has been
     * reached. It does not require a loaded ad.
     */
    fun isRewardedAdsAvailable(): Boolean {
        val enabled = adSettings?.rewardedAdsEnabled
            ?: context.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
                .getBoolean("cached_rewarded_ads_enabled", false)
        return enabled && rewardedUnitId.isNullOrEmpty().not() && isRateLimited().not()
    }

    fun isAdReady(): Boolean = rewardedAd != null

    /**
     * All load state is touched on the main thread only, so calls from other threads are reposted
     * there first.
     */
    fun loadAd(callback: LoadCallback? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppLogger.log(TAG, "loadAd called from background thread, switching to main thread")
            mainHandler.post { loadAd(callback) }
            return
        }
        // An explicit request supersedes any scheduled automatic retry.
        if (callback != null) {
            mainHandler.removeCallbacks(retryRunnable)
        }
        // A load younger than 30 s is reused: the new callback replaces the stored one and no
        // second request starts. An older one is treated as stale and a new load proceeds.
        if (isLoading) {
            val elapsed = System.currentTimeMillis() - loadingStartTime
            if (elapsed < LOADING_TIMEOUT_MS) {
                AppLogger.log(TAG, "Already loading (${elapsed}ms elapsed), queuing callback")
                if (callback != null) loadCallback = callback
                return
            }
            AppLogger.log(TAG, "Loading timeout (${elapsed}ms), resetting")
            isLoading = false
        }
        // The callback is stored so the replayed load from the init listener can answer it.
        if (!admobInitialized) {
            pendingPreload = true
            if (callback != null) loadCallback = callback
            AppLogger.log(TAG, "AdMob not yet initialized, will preload after init completes")
            return
        }
        val unitId = rewardedUnitId
        if (unitId.isNullOrEmpty()) {
            AppLogger.log(TAG, "No rewarded unit ID configured")
            // This failure goes only to the current callback, not to any stored one.
            callback?.onAdFailedToLoad("Geen ad unit ID geconfigureerd")
            return
        }
        // With an ad already loaded, the caller is answered at once with the source name "cached".
        if (rewardedAd != null) {
            AppLogger.log(TAG, "Ad already loaded, skipping load")
            callback?.onAdLoaded("cached")
            return
        }
        if (callback != null) loadCallback = callback
        isLoading = true
        loadingStartTime = System.currentTimeMillis()
        // Cancels any earlier timeout before arming a new one. If the load is still pending after
        // 30 s, the stored callback is failed and a retry is scheduled. A load that finishes later
        // still sets rewardedAd.
        loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingTimeoutRunnable = Runnable {
            if (isLoading) {
                AppLogger.log(TAG, "Loading timeout reached (${LOADING_TIMEOUT_MS}ms), calling failure callback")
                isLoading = false
                val cb = loadCallback
                loadCallback = null
                cb?.onAdFailedToLoad("Ad laden timeout - controleer je internetverbinding")
                scheduleRetry()
            }
        }
        mainHandler.postDelayed(loadingTimeoutRunnable!!, LOADING_TIMEOUT_MS)
        AppLogger.log(TAG, "Loading rewarded ad via AdMob Mediation...")
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(context, unitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                rewardedAd = ad
                isLoading = false
                retryCount = 0
                val adapterInfo = ad.responseInfo.loadedAdapterResponseInfo
                val adapterName = adapterInfo?.adapterClassName ?: "unknown"
                // A blank or missing adapter source name falls back to "admob_mediation". The same
                // rule is used in showAd.
                val sourceName = adapterInfo?.adSourceName?.takeIf { it.isNotBlank() } ?: "admob_mediation"
                AppLogger.log(TAG, "Rewarded ad loaded. Source: $sourceName, Adapter: $adapterName")
                val cb = loadCallback
                loadCallback = null
                cb?.onAdLoaded(sourceName)
            }
            // The callback is taken and cleared before it is invoked, so it fires at most once per
            // load.
            override fun onAdFailedToLoad(error: LoadAdError) {
                loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                rewardedAd = null
                isLoading = false
                AppLogger.log(TAG, "Rewarded ad load failed: ${error.message} (code: ${error.code})")
                val cb = loadCallback
                loadCallback = null
                cb?.onAdFailedToLoad("Ad laden mislukt: ${error.message}")
                scheduleRetry()
            }
        })
    }

    /**
     * The callback is stored before the checks. A rate-limited call reports the literal
     * "RATE_LIMITED" so callers can tell it apart from load problems.
     */
    fun showAd(activity: Activity, callback: RewardCallback) {
        rewardCallback = callback
        if (isRateLimited()) {
            callback.onAdError("RATE_LIMITED")
            return
        }
        val ad = rewardedAd
        if (ad == null) {
            // Clearing isLoading makes the following loadAd start a fresh request instead of
            // waiting on one already in flight.
            isLoading = false
            AppLogger.log(TAG, "showAd: geen ad beschikbaar")
            callback.onAdError("Geen ad beschikbaar")
            loadAd()
            return
        }
        // Set by the reward listener and read on dismissal, so onAdDismissed reports whether the
        // reward was earned.
        var rewarded = false
        // Each paid event is reported with the SDK precision constant mapped to a string; unknown
        // constants become "unknown".
        ad.setOnPaidEventListener { adValue ->
            val micros = adValue.valueMicros
            val currency = adValue.currencyCode
            val precision = when (adValue.precisionType) {
                com.google.android.gms.ads.AdValue.PRECISION_ESTIMATED -> "estimated"
                com.google.android.gms.ads.AdValue.PRECISION_PUBLISHER_PROVIDED -> "publisher_provided"
                com.google.android.gms.ads.AdValue.PRECISION_PRECISE -> "exact"
                else -> "unknown"
            }
            val adapterInfo = ad.responseInfo.loadedAdapterResponseInfo
            val sourceName = adapterInfo?.adSourceName?.takeIf { it.isNotBlank() } ?: "admob_mediation"
            AppLogger.log(TAG, "ILRD revenue: $micros micros ($currency), precision=$precision, source=$sourceName")
            reportAdRevenue(sourceName, micros, currency, precision)
        }
        // Both outcomes drop the used ad and start loading the next one.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                rewardedAd = null
                rewardCallback?.onAdDismissed(rewarded = rewarded)
                loadAd()
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                rewardedAd = null
                rewardCallback?.onAdError("Show error: ${error.message}")
                loadAd()
            }
        }
        ad.show(activity) { rewardItem ->
            rewarded = true
            val adapterInfo = ad.responseInfo.loadedAdapterResponseInfo
            val sourceName = adapterInfo?.adSourceName?.takeIf { it.isNotBlank() } ?: "admob_mediation"
            AppLogger.log(TAG, "Reward earned: ${rewardItem.amount} ${rewardItem.type}, source=$sourceName")
            rewardCallback?.onRewardEarned(sourceName)
        }
    }

    /**
     * Cancels all posts on mainHandler, both the retry and the timeout, and clears the singleton
     * so getInstance builds a new manager. isLoading and the stored callbacks are left as they
     * are.
     */
    fun destroy() {
        mainHandler.removeCallbacksAndMessages(null)
        rewardedAd = null
        pendingPreload = false
        retryCount = 0
        instance = null
    }

    /**
     * The hourly window starts at the first view after more than 1 h has passed and does not roll.
     * For example, views at 10:00, 10:30 and 10:59 count 3, and a view at 11:01 resets the count
     * to 1. The daily count resets when the local calendar date string changes.
     */
    fun recordAdViewed() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val currentTime = System.currentTimeMillis()
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastHourReset = prefs.getLong(KEY_HOURLY_RESET, 0)
        if (currentTime - lastHourReset > 60 * 60 * 1000) {
            editor.putLong(KEY_HOURLY_RESET, currentTime)
            editor.putInt(KEY_HOURLY_COUNT, 1)
        } else {
            val count = prefs.getInt(KEY_HOURLY_COUNT, 0)
            editor.putInt(KEY_HOURLY_COUNT, count + 1)
        }
        val lastDayReset = prefs.getString(KEY_DAILY_RESET, "")
        if (lastDayReset != today) {
            editor.putString(KEY_DAILY_RESET, today)
            editor.putInt(KEY_DAILY_COUNT, 1)
        } else {
            val count = prefs.getInt(KEY_DAILY_COUNT, 0)
            editor.putInt(KEY_DAILY_COUNT, count + 1)
        }
        editor.apply()
        AppLogger.log(TAG, "Ad viewed recorded. Rate limits updated.")
    }

    /**
     * Reads the counters with the same window rules as recordAdViewed but writes nothing. An
     * expired window counts as 0. For example, with maxPerHour 3 and 3 views in the current window
     * it returns true.
     */
    fun isRateLimited(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (maxPerHour > 0) {
            val lastHourReset = prefs.getLong(KEY_HOURLY_RESET, 0)
            val hourlyCount = if (currentTime - lastHourReset > 60 * 60 * 1000) 0 else prefs.getInt(KEY_HOURLY_COUNT, 0)
            if (hourlyCount >= maxPerHour) return true
        }
        if (maxPerDay > 0) {
            val lastDayReset = prefs.getString(KEY_DAILY_RESET, "")
            val dailyCount = if (lastDayReset != today) 0 else prefs.getInt(KEY_DAILY_COUNT, 0)
            if (dailyCount >= maxPerDay) return true
        }
        return false
    }
}
