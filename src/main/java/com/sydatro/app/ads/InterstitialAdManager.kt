/*
 * Keeps at most one interstitial ad loaded so it can be shown later, and exposes this as a
 * process-wide singleton. updateSettings enables the manager and starts preloadAd. When a preload
 * fails, scheduleRetry re-runs it on the main handler after longer and longer delays. loadAd
 * forces an immediate load, or waits on one already running, and reports readiness to an
 * InterstitialCallback. showAd displays the held ad, clears it and starts the next preload. When
 * called from another thread, preloadAd, loadAd and showAd re-post themselves to the main looper
 * before touching the shared ad, loading flag and retry counter.
 */
package com.sydatro.app.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import logging.AppLogger

/**
 * Beheert interstitial advertenties met preloading en retry.
 * Singleton dat advertenties preloadt vooraf en beschikbaar houdt voor weergave.
 */
class InterstitialAdManager(private val context: Context) {

    companion object {
        private const val TAG = "InterstitialAdManager"
        
        @Volatile
        private var instance: InterstitialAdManager? = null
        
        /**
         * Uses double-checked locking on the volatile field. Only the application context is kept,
         * so no Activity is retained. After destroy clears instance, the next call builds a fresh
         * manager.
         */
        fun getInstance(context: Context): InterstitialAdManager {
            return instance ?: synchronized(this) {
                instance ?: InterstitialAdManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * loadAd also calls onInterstitialDismissed to report that an ad is ready, not only when a
     * shown ad is closed.
     */
    interface InterstitialCallback {
        fun onInterstitialDismissed()
        fun onInterstitialFailed()
    }

    private var interstitialAd: InterstitialAd? = null
    /**
     * Shared by the preload and forced-load paths, so only one InterstitialAd.load runs at a time.
     */
    private var isLoading = false
    private var isEnabled = false
    private var interstitialUnitId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Retry voor preloading met exponential backoff
    private var retryCount = 0
    /**
     * Up to four automatic retries follow failed preloads. retryCount is reset only by a
     * successful load or by destroy.
     */
    private val MAX_RETRY_COUNT = 4
    private val INITIAL_RETRY_DELAY_MS = 10000L  // 10 seconden
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending retry before a new one is
     * posted or a forced load starts.
     */
    private val retryRunnable = Runnable { preloadAd() }

    fun updateSettings(interstitialUnitId: String?, enabled: Boolean) {
        this.interstitialUnitId = interstitialUnitId
        // Enabling requires a non-empty unit id. For example, enabled=true with a null or empty
        // unitId gives isEnabled=false, and nothing is preloaded.
        this.isEnabled = enabled && !interstitialUnitId.isNullOrEmpty()
        
        AppLogger.log(TAG, "Settings updated: enabled=$isEnabled, unitId=${interstitialUnitId?.take(20)}...")
        
        // Preload advertentie als ingeschakeld
        if (isEnabled) {
            preloadAd()
        }
    }

    /**
     * Preload de interstitial advertentie vooraf voor snellere weergave later.
     */
    fun preloadAd() {
        // A held ad blocks reloading, so callers must clear interstitialAd before calling this to
        // fetch a new one.
        if (!isEnabled || interstitialUnitId.isNullOrEmpty() || isLoading || interstitialAd != null) {
            return
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { preloadAd() }
            return
        }

        isLoading = true
        
        val adRequest = AdRequest.Builder().build()
        
        InterstitialAd.load(
            context,
            interstitialUnitId!!,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isLoading = false
                    retryCount = 0  // Reset retry teller op succes
                    AppLogger.log(TAG, "Interstitial ad loaded successfully")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    AppLogger.log(TAG, "Interstitial ad failed to load: ${error.message}")
                    interstitialAd = null
                    isLoading = false
                    scheduleRetry()
                }
            }
        )
    }

    /**
     * Plan een retry voor het laden van een mislukte advertentie met exponential backoff.
     */
    private fun scheduleRetry() {
        if (retryCount < MAX_RETRY_COUNT) {
            // Exponential backoff: 10s, 20s, 40s, 80s
            val delay = INITIAL_RETRY_DELAY_MS * (1L shl retryCount.coerceAtMost(3))  // Bitshift voor 2^min(retryCount, 3)
            retryCount++
            AppLogger.log(TAG, "Scheduling preload retry #$retryCount in ${delay / 1000}s")
            // Removing first keeps at most one retry pending on the handler.
            mainHandler.removeCallbacks(retryRunnable)
            mainHandler.postDelayed(retryRunnable, delay)
        } else {
            // From here, failed preloads stop retrying until a successful load resets the counter.
            // updateSettings or showAd can still start single preloads.
            AppLogger.log(TAG, "Max retries ($MAX_RETRY_COUNT) reached, stopping auto-retry")
        }
    }

    /**
     * Probeert onmiddellijk de interstitial advertentie te laden (gedwongen laden).
     * Terugbelt onmiddellijk met mislukking als niet beschikbaar.
     */
    fun loadAd(callback: InterstitialCallback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { loadAd(callback) }
            return
        }

        // Fails synchronously when disabled, so the caller always receives exactly one callback
        // from this path.
        if (!isEnabled || interstitialUnitId.isNullOrEmpty()) {
            AppLogger.log(TAG, "Interstitial not enabled, cannot force load")
            callback.onInterstitialFailed()
            return
        }

        // Als al geladen, succes meteen retourneren
        if (interstitialAd != null) {
            AppLogger.log(TAG, "Interstitial already loaded, ready to show")
            callback.onInterstitialDismissed()
            return
        }

        // Als we al aan het laden zijn, wacht hiervoor
        if (isLoading) {
            // Checks once after a fixed 5000 ms. If the running load has not finished by then, the
            // caller gets onInterstitialFailed, although a later success still stores the ad for
            // showAd.
            AppLogger.log(TAG, "Already loading interstitial, waiting...")
            // Wacht 5 seconden en controleer dan opnieuw
            mainHandler.postDelayed({
                if (interstitialAd != null) {
                    callback.onInterstitialDismissed()
                } else {
                    callback.onInterstitialFailed()
                }
            }, 5000)
            return
        }

        // Start gedwongen laden
        isLoading = true
        // A pending preload retry is cancelled so it cannot start a second load while this one
        // runs.
        mainHandler.removeCallbacks(retryRunnable)
        
        val adRequest = AdRequest.Builder().build()
        
        InterstitialAd.load(
            context,
            interstitialUnitId!!,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isLoading = false
                    retryCount = 0
                    AppLogger.log(TAG, "Interstitial ad loaded (forced)")
                    callback.onInterstitialDismissed()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    AppLogger.log(TAG, "Interstitial forced load failed: ${error.message}")
                    interstitialAd = null
                    isLoading = false
                    // Unlike a failed preload, this path does not call scheduleRetry and leaves
                    // retryCount unchanged.
                    callback.onInterstitialFailed()
                }
            }
        )
    }

    /**
     * Toont de interstitial advertentie. Terugbelt wanneer gesloten of mislukt.
     */
    fun showAd(activity: Activity, callback: InterstitialCallback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { showAd(activity, callback) }
            return
        }

        val ad = interstitialAd
        // A loaded ad is not shown once the manager is disabled. The caller is told it failed.
        if (ad == null || !isEnabled) {
            AppLogger.log(TAG, "No interstitial ad available, skipping")
            callback.onInterstitialFailed()
            return
        }

        // The listener is attached before show so that dismissal and show failure both clear the
        // ad and notify the caller.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                AppLogger.log(TAG, "Interstitial ad dismissed")
                // The ad must be cleared before preloadAd, because preloadAd returns early while
                // interstitialAd is non-null.
                interstitialAd = null
                preloadAd()  // Preload volgende voor de volgende keer
                callback.onInterstitialDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                AppLogger.log(TAG, "Interstitial ad failed to show: ${adError.message}")
                interstitialAd = null
                preloadAd()
                callback.onInterstitialFailed()
            }
        }

        AppLogger.log(TAG, "Showing interstitial ad")
        ad.show(activity)
    }

    fun isInterstitialEnabled(): Boolean = isEnabled && !interstitialUnitId.isNullOrEmpty()

    fun isAdReady(): Boolean = isEnabled && interstitialAd != null

    /**
     * Vernietig en ruim op.
     */
    fun destroy() {
        // Passing null drops every pending retry, 5-second wait and re-posted call on this
        // handler.
        mainHandler.removeCallbacksAndMessages(null)
        interstitialAd = null
        retryCount = 0
        instance = null
    }
}
