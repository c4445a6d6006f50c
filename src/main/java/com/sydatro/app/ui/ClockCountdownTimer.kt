package com.sydatro.app.ui

import android.os.CountDownTimer
import android.widget.TextView
import com.sydatro.app.R
import java.util.concurrent.TimeUnit

/**
 * Telt per seconde af en werkt de countdown-[TextView] bij met h:mm:ss,
 * of met m:ss wanneer er minder dan een uur over is.
 *
 * @param millisInFuture Totale tijd om af te tellen.
 * @param activity [PremiumChoiceActivity] voor resource-access via findViewById.
 */
class ClockCountdownTimer(
    millisInFuture: Long,
    private val activity: PremiumChoiceActivity,
) : CountDownTimer(millisInFuture, 1_000) {

    override fun onTick(millisUntilFinished: Long) {
        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        // The view is looked up again on every tick. A missing view is skipped instead of
        // throwing.
        val countdownView = activity.findViewById<TextView>(R.id.countdown_text)
        // Under one hour the hours field is dropped. For example, 125,000 ms shows "2:05" and
        // 3,725,000 ms shows "1:02:05".
        countdownView?.text = if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%d:%02d".format(minutes, seconds)
    }

    override fun onFinish() {
        val countdownView = activity.findViewById<TextView>(R.id.countdown_text)
        countdownView?.text = activity.getString(R.string.countdown_finished)
    }
}
