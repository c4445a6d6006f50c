/*
 * Holds one preloaded native ad from the Google Mobile Ads SDK and inflates it into a caller's
 * FrameLayout on request, as a process-wide singleton. updateSettings enables the manager and
 * starts loadAd. loadAd builds an AdLoader on the main thread and stores the result in nativeAd.
 * populateNativeAdView binds the held ad to an inflated NativeAdView and places it in the
 * container. It then clears the field and starts the next load, so each ad is shown once. Load
 * results go to a single stored callback, which each loadAd call that actually starts a load
 * replaces.
 */
package com.sydatro.app.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.sydatro.app.R
import logging.AppLogger

/**
 * Beheert Google AdMob native advertenties.
 * Houdt één vooraf geladen advertentie bij en toont die op aanvraag.
 */
class NativeAdManager(private val context: Context) {

    companion object {
        private const val TAG = "NativeAdManager"

        @Volatile
        private var instance: NativeAdManager? = null

        /**
         * Uses double-checked locking and keeps only the application context.
         */
        fun getInstance(context: Context): NativeAdManager {
            return instance ?: synchronized(this) {
                instance ?: NativeAdManager(context.applicationContext).also { instance = it }
            }
        }
    }

    interface NativeAdCallback {
        fun onNativeAdLoaded()
        fun onNativeAdFailed()
    }

    private var nativeAd: NativeAd? = null
    private var isLoading = false
    private var isEnabled = false
    private var unitId: String? = null
    /**
     * Only one listener at a time. It is replaced, possibly with null, whenever loadAd starts a
     * new load.
     */
    private var callback: NativeAdCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun updateSettings(enabled: Boolean, unitId: String?) {
        // As in the interstitial manager, a null or empty unitId forces isEnabled to false
        // whatever enabled says.
        this.isEnabled = enabled && !unitId.isNullOrEmpty()
        this.unitId = unitId

        AppLogger.log(TAG, "Settings updated: enabled=$isEnabled, unitId=${unitId?.take(20)}")

        if (isEnabled) {
            loadAd(null)
        }
    }

    /**
     * Laad een native advertentie asynchroon. Kan vanaf elke thread worden aangeroepen.
     */
    @Synchronized
    fun loadAd(callback: NativeAdCallback?) {
        // Read once: settings may change before a load posted from another thread runs.
        val unitId = unitId
        if (!isEnabled || unitId.isNullOrEmpty()) {
            callback?.onNativeAdFailed()
            return
        }

        // While a load is running, this caller gets no callback. The result goes to the callback
        // stored by the load already in progress.
        if (isLoading) {
            return  // Al laden
        }

        // A held ad is reported as loaded at once, without fetching a new one.
        if (nativeAd != null) {
            callback?.onNativeAdLoaded()
            return
        }

        this.callback = callback
        isLoading = true

        // The AdLoader is built and started on the main thread: run inline when already there,
        // otherwise posted to mainHandler.
        val load = Runnable {
            val adLoader = AdLoader.Builder(this.context, unitId)
                .forNativeAd { ad ->
                    nativeAd?.destroy()
                    nativeAd = ad
                    isLoading = false
                    AppLogger.log(TAG, "Native ad geladen")
                    this.callback?.onNativeAdLoaded()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        isLoading = false
                        AppLogger.log(TAG, "Native ad laden mislukt: ${error.message}")
                        // The qualified this is needed here because, inside the AdListener object,
                        // plain this is the listener. In the forNativeAd lambda above, this
                        // already means the manager.
                        this@NativeAdManager.callback?.onNativeAdFailed()
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(load)
        } else {
            load.run()
        }
    }

    /**
     * Maakt een native advertentieweergave die in een containerview wordt ingevoegd.
     * Roep aan op UI-thread. Retourneert null als geen advertentie geladen is.
     */
    fun populateNativeAdView(container: FrameLayout): View? {
        // Returns null when no ad is held or the manager is disabled, leaving the container
        // untouched.
        val ad = nativeAd ?: return null

        if (!isEnabled) {
            return null
        }

        val inflater = LayoutInflater.from(container.context)
        // Inflated with attachToRoot false. The cast requires native_ad_container to have a
        // NativeAdView as its root.
        val adView = inflater.inflate(R.layout.native_ad_container, container, false) as NativeAdView

        // Headline
        val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
        headlineView.text = ad.headline
        // Each asset view is registered on the NativeAdView so the SDK can link it to the ad.
        adView.headlineView = headlineView

        // Body
        val bodyView = adView.findViewById<TextView>(R.id.ad_body)
        // Optional assets that are null are hidden with GONE. The headline is always set.
        if (ad.body != null) {
            bodyView.text = ad.body
            bodyView.visibility = View.VISIBLE
        } else {
            bodyView.visibility = View.GONE
        }
        adView.bodyView = bodyView

        // Oproep naar actie
        val callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
        if (ad.callToAction != null) {
            callToActionView.text = ad.callToAction
            callToActionView.visibility = View.VISIBLE
        } else {
            callToActionView.visibility = View.GONE
        }
        adView.callToActionView = callToActionView

        // Icoon
        val iconView = adView.findViewById<ImageView>(R.id.ad_icon)
        if (ad.icon != null) {
            iconView.setImageDrawable(ad.icon?.drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
        adView.iconView = iconView

        // Aantal sterren
        val starRatingView = adView.findViewById<RatingBar>(R.id.ad_stars)
        val rating = ad.starRating
        if (rating != null) {
            // starRating is a Double, converted here for RatingBar.
            starRatingView.rating = rating.toFloat()
            starRatingView.visibility = View.VISIBLE
        } else {
            starRatingView.visibility = View.GONE
        }
        adView.starRatingView = starRatingView

        // Adverteerder
        val advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)
        if (ad.advertiser != null) {
            advertiserView.text = ad.advertiser
            advertiserView.visibility = View.VISIBLE
        } else {
            advertiserView.visibility = View.GONE
        }
        adView.advertiserView = advertiserView

        // Media
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = mediaView

        // Bind native advertentie naar view
        adView.setNativeAd(ad)

        // Injecteer in container
        container.removeAllViews()
        container.addView(adView)
        container.visibility = View.VISIBLE

        // Start het laden van een nieuwe advertentie voor de volgende plek
        nativeAd = null
        loadAd(null)

        return adView
    }

    fun isAdAvailable(): Boolean = isEnabled && nativeAd != null

    /**
     * Releases only the held ad. Settings, the singleton instance, the stored callback and any
     * running load are left as they are.
     */
    fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
    }

    fun isNativeEnabled(): Boolean = isEnabled && !unitId.isNullOrEmpty()
}
