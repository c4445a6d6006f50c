/*
 * Shows the extra-time choice for a viewing session: the session length, how much extra time one
 * ad adds and how far the viewer is from any cap. All values come from intent extras with
 * defaults, and showTimeInfo fills the views and wires the two buttons. The screen closes only
 * through those buttons, because Back only shows a toast. Each button returns RESULT_OK with an
 * "action" extra: 1 to watch an ad, 2 to stop.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.sydatro.app.R
import view.binding.ExtraTimeBinding
import app.device.LocaleHelper
import java.text.DecimalFormat

class ExtraTimeActivity : AppCompatActivity() {

    private lateinit var binding: ExtraTimeBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ExtraTimeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Back is consumed for the whole life of the activity, so a back press never ends the
        // screen or sends a result to the caller.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Toast.makeText(this@ExtraTimeActivity, getString(R.string.extra_time_no_back), Toast.LENGTH_SHORT).show()
            }
        })

        val contentName = intent.getStringExtra("content_name") ?: getString(R.string.extra_time_fallback_content)
        // Defaults are a 60-minute session, 60 seconds per ad, a cap of 0 meaning no cap, and
        // nothing earned yet.
        val sessionMinutes = intent.getIntExtra("session_minutes", 60)
        val extraTimePerAdSeconds = intent.getIntExtra("extra_time_per_ad_seconds", 60)
        val extraTimeMaxSeconds = intent.getIntExtra("extra_time_max_seconds", 0)
        val earnedTimeSeconds = intent.getIntExtra("earned_time_seconds", 0)

        showTimeInfo(contentName, sessionMinutes, extraTimePerAdSeconds, extraTimeMaxSeconds, earnedTimeSeconds)
    }

    private fun showTimeInfo(
        contentName: String,
        sessionMinutes: Int,
        extraTimePerAdSeconds: Int,
        extraTimeMaxSeconds: Int,
        earnedTimeSeconds: Int
    ) {
        binding.contentName.text = contentName

        // Integer division drops partial minutes: 150 earned seconds with a 60-minute session
        // gives 2, for a total of 62.
        val earnedMinutes = earnedTimeSeconds / 60
        val totalMin = sessionMinutes + earnedMinutes
        binding.sessionTimeText.text = getString(R.string.extra_time_session, totalMin)

        // Up to one decimal, as on the info screen: 30 seconds per ad shows 0.5 minutes.
        val extraPerAdMin = DecimalFormat("0.#").format(extraTimePerAdSeconds / 60.0)
        binding.extraTimeInfo.text = getString(R.string.extra_time_per_ad, extraPerAdMin)

        // Check if max is reached
        val maxReached = extraTimeMaxSeconds > 0 && earnedTimeSeconds >= extraTimeMaxSeconds

        // A cap of 0 or less means unlimited, and the text then shows earned minutes if there are
        // any, or a plain unlimited note. With a 600-second cap and 600 earned it shows 10 of 10,
        // and maxReached is true.
        if (extraTimeMaxSeconds > 0) {
            val maxMinutes = extraTimeMaxSeconds / 60
            binding.maxTimeInfo.text = getString(R.string.extra_time_max_info, earnedMinutes, maxMinutes)
            binding.maxTimeInfo.visibility = View.VISIBLE
        } else if (earnedTimeSeconds > 0) {
            binding.maxTimeInfo.text = getString(R.string.extra_time_earned_unlimited, earnedMinutes)
            binding.maxTimeInfo.visibility = View.VISIBLE
        } else {
            binding.maxTimeInfo.text = getString(R.string.extra_time_max_unlimited)
            binding.maxTimeInfo.visibility = View.VISIBLE
        }

        // Disable "Watch Ad" button if max is reached
        if (maxReached) {
            // Once the cap is reached only the Stop button can close the screen.
            binding.btnWatchAd.isEnabled = false
            binding.btnWatchAd.text = getString(R.string.extra_time_max_reached)
            binding.sessionNote.text = getString(R.string.extra_time_charge_when_max)
        }

        // The listener is set even when the button is disabled, but a disabled button does not
        // fire it.
        binding.btnWatchAd.setOnClickListener {
            val result = Intent().apply {
                putExtra("action", 1)
            }
            // Both buttons report RESULT_OK; the caller tells them apart only by the action value.
            setResult(RESULT_OK, result)
            finish()
        }

        binding.btnStopWatching.setOnClickListener {
            val result = Intent().apply {
                putExtra("action", 2)
            }
            setResult(RESULT_OK, result)
            finish()
        }
    }
}
