/*
 * Counts down on the given button, showing the remaining seconds and lowering the shared counter.
 * It reposts itself after 1000 ms and re-enables the button with its plain label at zero.
 */
package com.sydatro.app.ui

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import com.sydatro.app.R

class ResendCountdownRunnable(
    private val secondsLeft: Ref.IntRef,
    private val button: MaterialButton,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (secondsLeft.element > 0) {
            button.text = "${activity.getString(R.string.resend_verification)} (${secondsLeft.element})"
            secondsLeft.element--
            MainActivity.getHandler(activity).postDelayed(this, 1000)
        } else {
            button.isEnabled = true
            button.text = activity.getString(R.string.resend_verification)
        }
    }
}
