package com.sydatro.app.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.sydatro.app.data.model.AdSettingsData
import logging.AppLogger
import java.lang.ref.WeakReference

/**
 * BannerAdManager - Beheert banner ads op activiteiten
 *
 * Banner ads worden geladen via AdMob, dat mediation ondersteunt.
 */
class BannerAdManager(private val context: Context) {

    companion object {
        private const val TAG = "BannerAdManager"

        @Volatile
        private var instance: BannerAdManager? = null

        fun getInstance(context: Context): BannerAdManager {
            return instance ?: synchronized(this) {
                instance ?: BannerAdManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // Pending load, retried when settings arrive via updateSettings()
    private var pendingActivity: WeakReference<Activity>? = null
    /**
     * Held strongly while the activity is held weakly. releaseContainer() and destroy() drop both
     * references.
     */
    private var pendingContainer: FrameLayout? = null
    private var admobInitialized = false

    // Track current container for replacing ads on activity recreate
    private var bannerContainer: FrameLayout? = null

    // Track current ad views for proper cleanup (AdView heeft destroy())
    private var admobBannerView: AdView? = null

    // Sessie-teller; callbacks van een oudere load worden genegeerd
    private var currentLoadSession = 0

    /**
     * Toon een View in de stored container.
     * Verwijdert eerst oude ad-views uit de container zelf, daarna de nieuwe.
     */
    private fun showBannerInContainer(view: View) {
        // Returns without showing anything after releaseContainer() or destroy() has cleared the
        // container.
        val container = bannerContainer ?: return
        container.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        container.visibility = View.VISIBLE
    }

    /**
     * Vernietigt de AdMob banner-view.
     */
    private fun destroyBannerViews() {
        admobBannerView?.destroy()
        admobBannerView = null
    }

    /**
     * Initialiseert de AdMob SDK eenmalig.
     */
    private fun initializeAdMob() {
        // The flag is set only in the completion callback, so calls made before it fires start
        // initialize again.
        if (admobInitialized) return

        try {
            com.google.android.gms.ads.MobileAds.initialize(context) {
                admobInitialized = true
                AppLogger.log(TAG, "AdMob initialized for banners")
            }
        } catch (e: Exception) {
            AppLogger.log(TAG, "AdMob banner init error: ${e.message}")
        }
    }

    /**
     * Update banner ad settings
     * Called when settings change. If settings arrive after loadBanner was called,
     * retries loading with the stored pending activity.
     */
    fun updateSettings(settings: AdSettingsData) {
        // Settings can arrive before or after loadBanner(). A load stored as pending is replayed
        // below.
        bannerEnabled = settings.bannerAdsEnabled
        bannerUnitId = settings.admobBannerUnitId
        AppLogger.log(TAG, "Banner settings updated: enabled=$bannerEnabled, unitId=${bannerUnitId?.take(20)}")

        // If settings just became available and we have a pending load, retry it
        if (bannerEnabled && !bannerUnitId.isNullOrEmpty()) {
            initializeAdMob()

            val pendingActivity = this.pendingActivity?.get()
            val pendingContainer = this.pendingContainer
            // The pending load is replayed only if its activity still exists and is not finishing.
            // The pending references are cleared before the call so they are not replayed twice.
            if (pendingActivity != null && pendingContainer != null && !pendingActivity.isFinishing && !pendingActivity.isDestroyed) {
                AppLogger.log(TAG, "Settings ready, loading pending banner")
                this.pendingActivity = null
                this.pendingContainer = null
                loadBanner(pendingActivity, pendingContainer)
            }
        }
    }

    // Cached settings
    private var bannerEnabled = false
    private var bannerUnitId: String? = null

    /**
     * Check if banner ads are available
     */
    fun isBannerAvailable(): Boolean {
        return bannerEnabled && !bannerUnitId.isNullOrEmpty()
    }

    /**
     * Laad een banner ad - toont native AdView via ViewGroup-container.
     *
     * @param activity De host activity
     * @param container FrameLayout waarin de banner wordt geplaatst
     */
    fun loadBanner(activity: Activity, container: FrameLayout) {
        // Als de aanroep van een achtergrondthread komt, omleiden naar de main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppLogger.log(TAG, "loadBanner called from background thread, switching to main thread")
            // Views and the AdView must be created on the main thread, so the whole call is re-run
            // there.
            mainHandler.post { loadBanner(activity, container) }
            return
        }

        // Check if banners enabled
        if (!bannerEnabled || bannerUnitId.isNullOrEmpty()) {
            AppLogger.log(TAG, "Banners disabled or no unit ID configured, storing as pending")
            // Store for later retry when settings arrive via updateSettings()
            pendingActivity = WeakReference(activity)
            pendingContainer = container
            // The container stays hidden until settings arrive and the banner loads.
            container.visibility = View.GONE
            return
        }

        // Clear any stale pending references since we're doing the load now
        pendingActivity = null
        pendingContainer = null

        // Generate session for anti-stale-callback: geïncrementeerd bij elke loadBanner-aanroep.
        val loadSession = ++currentLoadSession

        // Wis oude banner-views op main thread
        destroyBannerViews()

        // Bewaar de nieuwe container
        bannerContainer = container
        container.removeAllViews()
        // Kept hidden until onAdLoaded puts the banner in, so a failed or slow load leaves no
        // empty space.
        container.visibility = View.GONE

        AppLogger.log(TAG, "Loading banner via AdMob Mediation...")
        try {
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

            val bannerView = com.google.android.gms.ads.AdView(activity).apply {
                setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                // Non-null here because the check above returned on a null or empty ID.
                this.adUnitId = bannerUnitId!!
            }

            bannerView.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(loadAdError: com.google.android.gms.ads.LoadAdError) {
                    // Check of de sessie nog actueel is
                    if (loadSession != currentLoadSession) return
                    AppLogger.log(TAG, "Banner load failed: ${loadAdError.message} (code: ${loadAdError.code})")
                    bannerContainer?.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    // Check of de sessie nog actueel is
                    if (loadSession != currentLoadSession) {
                        AppLogger.log(TAG, "Banner loaded maar sessie verlopen, negeren")
                        // A stale view is never shown, so it is destroyed here. admobBannerView
                        // already refers to a newer view or is null.
                        bannerView.destroy()
                        return
                    }

                    // Falls back to "admob" when the response carries no adapter info.
                    val sourceName = bannerView.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: "admob"
                    AppLogger.log(TAG, "Banner loaded via mediation. Source: $sourceName")

                    // Toon de banner via main-thread, niet alles hier
                    activity.runOnUiThread {
                        showBannerInContainer(bannerView)
                    }
                }
            }

            // Bewaar voor cleanup
            admobBannerView = bannerView
            // Stored before loadAd() so that destroy() can reach the view while the load is still
            // pending.
            bannerView.loadAd(adRequest)

        } catch (e: Exception) {
            AppLogger.log(TAG, "Banner error: ${e.message}")
            container.visibility = View.GONE
        }
    }

    /**
     * Release reference to current container.
     * Call this from onDestroy() to prevent stale references on activity recreate.
     */
    fun releaseContainer() {
        // The AdView goes with the activity it was built on once that one is finishing or
        // destroyed; a newer activity's AdView and the session counter are left alone. A later
        // onAdLoaded finds no container and shows nothing.
        val host = admobBannerView?.context as? Activity
        if (host != null && (host.isFinishing || host.isDestroyed)) destroyBannerViews()
        bannerContainer = null
        pendingActivity = null
        pendingContainer = null
    }

    /**
     * Vernietig alle ad-views en banner-resources.
     */
    fun destroy() {
        destroyBannerViews()

        bannerContainer?.removeAllViews()

        bannerContainer = null
        pendingActivity = null
        pendingContainer = null
        // Geïnkrementeerde sessie voorkomt dat verouderde ad-callbacks de container aanraken
        currentLoadSession++
    }
}
