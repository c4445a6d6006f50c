/*
 * Counts down on the activity's primary button, reposting itself every second, and re-enables the
 * button with its plain label once the shared counter reaches zero.
 */
package com.sydatro.app.ui

import kotlin.jvm.internal.Ref
import com.sydatro.app.R

class CountdownTickRunnable(
    private val secondsLeft: Ref.IntRef,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (secondsLeft.element > 0) {
            activity.getBinding().primaryButton.text = "${activity.getString(R.string.resend_verification)} (${secondsLeft.element})"
            // The counter drops after it is shown, so a start of 60 displays 60 down to 1.
            secondsLeft.element--
            MainActivity.getHandler(activity).postDelayed(this, 1000)
        } else {
            activity.getBinding().primaryButton.isEnabled = true
            activity.getBinding().primaryButton.text = activity.getString(R.string.resend_verification)
        }
    }
}
