package com.sydatro.app.ui

import com.sydatro.app.ads.InterstitialAdManager
import logging.AppLogger

/**
 * Fallback-[InterstitialAdManager.InterstitialCallback]: na het sluiten van de interstitial
 * gaat [activity] verder; als de interstitial mislukt, wordt de no-ad UI getoond.
 *
 * @param activity [PremiumChoiceActivity] voor navigatie en UI.
 */
class InterstitialFallbackCallback(
    private val activity: PremiumChoiceActivity,
) : InterstitialAdManager.InterstitialCallback {

    /**
     * Unlocking waits until the ad is closed, not merely shown.
     */
    override fun onInterstitialDismissed() {
        AppLogger.log("PremiumChoice", "Interstitial fallback (after load) shown, proceeding")
        activity.unlockViaInterstitial("interstitial_fallback")
    }

    /**
     * A failed interstitial shows the no-ad UI instead of unlocking.
     */
    override fun onInterstitialFailed() {
        activity.showNoAdsFallback()
    }
}
