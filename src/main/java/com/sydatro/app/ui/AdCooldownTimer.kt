package com.sydatro.app.ui

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.sydatro.app.R

/**
 * Toont een aftelling in [view] (seconden) en wisselt naar [finishedText]
 * wanneer de cooldown-tijd is verstreken.
 *
 * @param millisInFuture Totale cooldown-duur in ms.
 * @param view   De [TextView] waar de resterende seconden worden weergegeven.
 * @param activity [PremiumChoiceActivity] voor resource-access.
 * @param finishedText Tekst te tonen wanneer de cooldown is verstreken.
 * @param button De [View] die wordt ingeschakeld na beëindiging van de cooldown.
 */
class AdCooldownTimer(
    millisInFuture: Long,
    private val view: TextView?,
    private val activity: PremiumChoiceActivity,
    private val finishedText: String,
    private val button: View,
) : CountDownTimer(millisInFuture, 1_000) {

    /**
     * The view may be null. Updates are then skipped, but onFinish still restores the button and
     * preferences.
     */
    override fun onTick(millisUntilFinished: Long) {
        // Integer division plus one keeps the last second visible. For example, 4,300 ms shows 5
        // and 999 ms shows 1.
        val seconds = (millisUntilFinished / 1_000).toInt() + 1
        view?.text = activity.getString(R.string.cooldown_seconds, seconds)
    }

    override fun onFinish() {
        // Clears the flag and removes the persisted ad_cooldown_until key, so that stale cooldown
        // state is not left in preferences.
        activity.setAdCooldownFlag(false)
        view?.text = finishedText
        button.isEnabled = true
        button.alpha = 1.0f
        activity.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            .edit().remove("ad_cooldown_until").apply()
    }
}
