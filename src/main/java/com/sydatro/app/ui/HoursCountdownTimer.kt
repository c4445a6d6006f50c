package com.sydatro.app.ui

import android.os.CountDownTimer
import android.widget.TextView
import com.sydatro.app.R
import java.util.concurrent.TimeUnit

/**
 * Telt per seconde af en werkt [view] bij met h:mm:ss,
 * daarna toont hij [R.string.countdown_finished].
 *
 * @param millisInFuture Totale tijd om af te tellen.
 * @param view   De [TextView] waarin de resterende tijd wordt weergegeven.
 * @param activity [PremiumChoiceActivity] voor resource-access.
 */
class HoursCountdownTimer(
    millisInFuture: Long,
    private val view: TextView,
    private val activity: PremiumChoiceActivity,
) : CountDownTimer(millisInFuture, 1_000) {

    /**
     * Hours are not wrapped at 24, so 90,061,000 ms shows "25:01:01".
     */
    override fun onTick(millisUntilFinished: Long) {
        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        view.text = "%d:%02d:%02d".format(hours, minutes, seconds)
    }

    /**
     * Replaces the last shown time with the finished text.
     */
    override fun onFinish() {
        view.text = activity.getString(R.string.countdown_finished)
    }
}
