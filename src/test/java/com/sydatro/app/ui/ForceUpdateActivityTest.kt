/*
 * Starts ForceUpdateActivity through its startForceUpdate helper, taps Update, and checks what is
 * opened. A Play install with a store URL opens the store; any other install, or an empty store
 * URL, opens the APK download link, with progress shown and Update disabled. The last screen's
 * controller is kept in a field, so the second test can send it away and back and check that the
 * update can be tried again.
 */
package com.sydatro.app.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sydatro.app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ForceUpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = "https://play.example/store/apps/details?id=com.sydatro.app"

    /** Opens the screen as startForceUpdate starts it, taps Update, and returns what it opened. */
    private lateinit var screen: ActivityController<ForceUpdateActivity>

    /**
     * The installer is set only when playInstall is true; otherwise it is left as it was.
     */
    private fun update(storeUrl: String, playInstall: Boolean): Pair<ForceUpdateActivity, Intent> {
        if (playInstall) app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        ForceUpdateActivity.startForceUpdate(app, "2.0", storeUrl, "https://updates.example/app-2.0.apk")
        // startForceUpdate starts its screen from the application, so its intent is taken from the
        // application's shadow to build the activity.
        screen = Robolectric.buildActivity(ForceUpdateActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = screen.get()
        activity.findViewById<View>(R.id.btnUpdate).performClick()
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun playInstallWithStoreUrlOpensTheStoreAndBackDoesNothing() {
        // The installed version name is set so that the message reads 1.9.3 against 2.0.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.3" // the installed version
        val (activity, opened) = update(store, playInstall = true)
        assertEquals(app.getString(R.string.force_update_message, "1.9.3", "2.0"),
            activity.findViewById<TextView>(R.id.tvVersionInfo).text.toString())
        assertEquals(store, opened.dataString)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // Back is ignored, so the screen cannot be left without updating.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun otherInstallOrNoStoreUrlDownloadsTheApkWithProgress() {
        // The two cases are a store URL without a Play install, and a Play install with an empty
        // store URL; both fall back to the APK link.
        for ((storeUrl, playInstall) in listOf(store to false, "" to true)) {
            val (activity, opened) = update(storeUrl, playInstall)
            assertEquals("https://updates.example/app-2.0.apk", opened.dataString)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
            assertEquals(app.getString(R.string.update_downloading), activity.findViewById<TextView>(R.id.tvStatus).text.toString())
            assertFalse(activity.findViewById<View>(R.id.btnUpdate).isEnabled)
        }
        // Only the second iteration's screen is cycled; coming back re-enables Update and hides
        // the status text.
        screen.pause().stop().restart().resume() // back from the browser without installing: the update can be retried
        assertTrue(screen.get().findViewById<View>(R.id.btnUpdate).isEnabled)
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.tvStatus).visibility)
    }
}
