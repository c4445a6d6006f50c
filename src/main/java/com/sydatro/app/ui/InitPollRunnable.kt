package com.sydatro.app.ui

import com.sydatro.app.SydaTroApplication

// Re-checks every 200 ms until the application reports ready or the timeout has passed.
class InitPollRunnable(
    private val startTime: Long,
    private val timeoutMs: Long,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (!SydaTroApplication.isAdSettingsLoaded && System.currentTimeMillis() - startTime <= timeoutMs) {
            MainActivity.getHandler(activity).postDelayed(this, 200)
            return
        }
        // Reached once settings load or the timeout passes; the overlay is hidden either way, so a
        // slow load stops waiting at the timeout.
        MainActivity.callHideLoadingOverlay(activity)
    }
}
