package com.sydatro.app.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import logging.AppLogger

/**
 * AppOpenAdManager - Toont ads bij het openen of terugkeren naar de app
 *
 * Gebruikt AdMob App Open Ads volgens het "Show ads on return to app" patroon.
 */
class AppOpenAdManager(private val context: Context) :
    Application.ActivityLifecycleCallbacks,
    DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AppOpenAdManager"
        /**
         * 4 * 60 * 60 * 1000 = 14,400,000 ms. An ad loaded longer ago than this counts as
         * unavailable, and the next attempt to show it triggers a reload instead.
         */
        private const val AD_EXPIRY_MS = 4 * 60 * 60 * 1000L // 4 uur

        @Volatile
        private var instance: AppOpenAdManager? = null

        fun getInstance(context: Context): AppOpenAdManager {
            return instance ?: synchronized(this) {
                // Stores the application context so the singleton never holds an Activity.
                // registerLifecycleObservers only registers anything when this context is an
                // Application.
                instance ?: AppOpenAdManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Cleared after the ad is dismissed or fails to show, so each loaded ad is shown at most once.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isLoading = false
    private var loadTime: Long = 0

    private var isShowingAd = false
    private var isEnabled = false
    private var unitId: String? = null
    private var intervalMinutes = 5

    private var currentActivity: Activity? = null
    private var lastAdShownTime: Long = 0
    private var isRegistered = false

    /**
     * Check if an ad is available and hasn't expired
     */
    private fun isAdAvailable(): Boolean {
        val elapsedMs = System.currentTimeMillis() - loadTime
        return appOpenAd != null && elapsedMs < AD_EXPIRY_MS
    }

    /**
     * Check if enough time has passed since last ad display
     */
    private fun isIntervalElapsed(): Boolean {
        // Zero means no ad has been dismissed yet, so the first ad is not held back by the
        // interval.
        if (lastAdShownTime == 0L) return true
        val elapsed = System.currentTimeMillis() - lastAdShownTime
        // For example, 5 minutes gives 5 * 60 * 1000 = 300,000 ms.
        val intervalMs = intervalMinutes * 60 * 1000L
        return elapsed >= intervalMs
    }

    /**
     * Load an App Open ad if not already loading and no ad is available
     */
    private fun loadAd() {
        // Allows at most one load in flight and never replaces an ad that is still fresh.
        if (!isEnabled || unitId.isNullOrEmpty() || isLoading || isAdAvailable()) {
            return
        }

        isLoading = true
        val adRequest = AdRequest.Builder().build()

        AppLogger.log(TAG, "Loading App Open Ad...")

        AppOpenAd.load(
            context,
            unitId!!,
            adRequest,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // An ad that arrives after the manager was disabled is dropped, so re-enabling
                    // loads afresh.
                    if (isEnabled) appOpenAd = ad
                    isLoading = false
                    // The expiry clock starts when the ad loads, not when it is shown.
                    loadTime = System.currentTimeMillis()
                    AppLogger.log(TAG, "App Open Ad geladen")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Nothing retries here. The next load happens on the next foreground event or
                    // settings update.
                    isLoading = false
                    AppLogger.log(TAG, "App Open Ad laden mislukt: ${loadAdError.message}")
                }
            }
        )
    }

    /**
     * Show the ad if available and interval has elapsed
     */
    private fun showAdIfAvailable(activity: Activity) {
        if (isShowingAd) return

        if (!isEnabled) return

        // Check if ad is ready
        if (!isAdAvailable()) {
            // This foreground event shows nothing. The load only serves a later return to the app.
            loadAd()
            return
        }

        // Check if interval has elapsed
        if (!isIntervalElapsed()) {
            AppLogger.log(TAG, "Interval nog niet verstreken, ad overgeslagen")
            return
        }

        // Don't show ad on certain activities
        val activityName = activity::class.java.simpleName
        // Matched by simple class name, so an activity with the same name in another package is
        // also skipped.
        val skipActivities = listOf(
            "AdViewerActivity",
            "PremiumChoiceActivity",
            "ExtraTimeActivity"
        )

        if (activityName in skipActivities) {
            AppLogger.log(TAG, "App Open Ad overgeslagen op $activityName")
            return
        }

        AppLogger.log(TAG, "Tonen App Open Ad op $activityName")

        // Set before show() so that another onStart while the ad is up returns early.
        isShowingAd = true

        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowingAd = false
                // Only a dismissed ad starts the interval. A failed show leaves lastAdShownTime
                // unchanged.
                lastAdShownTime = System.currentTimeMillis()
                AppLogger.log(TAG, "App Open Ad gesloten")
                loadAd() // Preload next ad
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                isShowingAd = false
                AppLogger.log(TAG, "App Open Ad tonen mislukt: ${adError.message}")
                loadAd() // Try again
            }

            override fun onAdShowedFullScreenContent() {
                AppLogger.log(TAG, "App Open Ad getoond")
            }
        }

        appOpenAd?.show(activity)
    }

    /**
     * Register lifecycle observers
     */
    private fun registerLifecycleObservers() {
        if (isRegistered) return

        isRegistered = true

        // Register activity lifecycle callbacks
        val app = context as? Application ?: return
        app.registerActivityLifecycleCallbacks(this)

        // Register process lifecycle observer (for "return to app" detection)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        AppLogger.log(TAG, "Lifecycle observers geregistreerd")
    }

    /**
     * Unregister lifecycle observers
     */
    private fun unregisterLifecycleObservers() {
        if (!isRegistered) return

        isRegistered = false

        val app = context as? Application ?: return
        app.unregisterActivityLifecycleCallbacks(this)

        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)

        AppLogger.log(TAG, "Lifecycle observers verwijderd")
    }

    // === DefaultLifecycleObserver - Process Lifecycle ===

    override fun onStart(owner: LifecycleOwner) {
        // The process owner reaches STARTED when the first activity starts after the app was fully
        // in the background. currentActivity is the activity from that start.
        super.onStart(owner)

        // Called when app comes to foreground (return to app)
        currentActivity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                showAdIfAvailable(activity)
            }
        }
    }

    // === Application.ActivityLifecycleCallbacks ===

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // While an ad is showing, the started activity is the ad's own. Skipping it keeps
        // currentActivity on an app activity.
        if (!isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Skipped while an ad shows, as in onActivityStarted.
        if (!isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Enable or disable the App Open Ad manager based on settings
     */
    fun updateSettings(enabled: Boolean, unitId: String?, intervalMinutes: Int) {
        // Treated as disabled when there is no unit ID, even if enabled is true.
        this.isEnabled = enabled && !unitId.isNullOrEmpty()
        this.unitId = unitId
        // Zero or negative intervals fall back to 5 minutes.
        this.intervalMinutes = if (intervalMinutes > 0) intervalMinutes else 5

        AppLogger.log(TAG, "Settings updated: enabled=$isEnabled, unitId=${unitId?.take(20)}, interval=${this.intervalMinutes}min")

        if (isEnabled) {
            registerLifecycleObservers()
            loadAd()
        } else {
            unregisterLifecycleObservers()
            // Disabling drops any cached ad, so re-enabling always starts with a fresh load.
            appOpenAd = null
        }
    }
}
