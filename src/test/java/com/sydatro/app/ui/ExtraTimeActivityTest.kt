/*
 * Opens ExtraTimeActivity with the extras AdViewerActivity passes and checks its texts, its
 * refusal of Back, and the action code it returns. action() asserts RESULT_OK and reads the
 * "action" extra, which is 0 when missing.
 */
package com.sydatro.app.ui

import android.app.Activity
import android.content.Intent
import com.sydatro.app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtraTimeActivityTest {

    /** As AdViewerActivity starts it: 60 session minutes, 5 minutes per extra ad, at most 30. */
    private fun open(earnedSeconds: Int) = Robolectric.buildActivity(ExtraTimeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ExtraTimeActivity::class.java).putExtra("session_minutes", 60)
            .putExtra("extra_time_per_ad_seconds", 300).putExtra("extra_time_max_seconds", 1800)
            .putExtra("earned_time_seconds", earnedSeconds)
    ).setup().get()

    private fun action(activity: Activity): Int {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getIntExtra("action", 0)
    }

    @Test
    fun backIsRefusedButtonsAnswerActionsAndAtTheMaximumOnlyStopIsLeft() {
        // 600 s earned is 10 minutes, so the session shows 60 + 10 = 70 minutes, out of a maximum
        // of 1800 s, which is 30 minutes.
        val activity = open(earnedSeconds = 600)
        assertEquals("Session time: 70 minutes", activity.text(R.id.sessionTimeText))
        assertEquals("Extra time earned: 10 of 30 minutes", activity.text(R.id.maxTimeInfo))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // Back leaves the activity open and only shows a toast.
        assertEquals(activity.getString(R.string.extra_time_no_back), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnWatchAd)
        // Watch Ad answers action 1.
        assertEquals(1, action(activity))

        // At 1800 s the maximum is reached: Watch Ad is disabled and relabelled, and the note
        // changes, leaving Stop (action 2) as the only choice.
        val atMax = open(earnedSeconds = 1800)
        assertFalse(atMax.view(R.id.btnWatchAd).isEnabled)
        assertEquals(atMax.getString(R.string.extra_time_max_reached), atMax.text(R.id.btnWatchAd))
        assertEquals(atMax.getString(R.string.extra_time_charge_when_max), atMax.text(R.id.sessionNote))
        atMax.click(R.id.btnStopWatching)
        assertEquals(2, action(atMax))
    }
}
