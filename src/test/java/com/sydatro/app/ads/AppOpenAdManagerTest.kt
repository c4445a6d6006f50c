/*
 * Checks when AppOpenAdManager shows its ad as real activities move between foreground and
 * background under Robolectric. Before each test, the manager singleton is reset through
 * reflection and ProcessLifecycleOwner is installed again. The helpers open activities through
 * ActivityController, send the app away by pausing, stopping and advancing the main looper, and
 * bring it back by restarting and resuming. Loads, shows and skips are counted from log messages
 * under the manager's tag, so the assertions depend on those exact texts. Every controller opened
 * is kept so that tearDown can close it.
 */
package com.sydatro.app.ads

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.android.gms.ads.TestAds
import com.sydatro.app.TestServer
import com.sydatro.app.ui.ExtraTimeActivity
import com.sydatro.app.ui.MainActivity
import com.sydatro.app.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The app-open ad as the app joins it: the start's ad settings enable AppOpenAdManager, and
 * ProcessLifecycleOwner (set up by its provider, as the manifest declares it) tells it when the app
 * comes to the foreground. The ads package is instrumented so that its clock is Robolectric's, which
 * idleFor moves on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sydatro.app.ads"])
class AppOpenAdManagerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            TestServer.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller opened goes here, so that tearDown can close them all and
     * ProcessLifecycleOwner sees the last activity stop.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun freshManagerAndProcessLifecycle() {
        // The singleton of an earlier test is unhooked from its application and dropped, so the
        // start's settings reach a manager registered with this one.
        AppOpenAdManager.getInstance(app).updateSettings(false, null, 0)
        // This must come after the updateSettings call above, because once the static field is
        // null the old instance can no longer be reached; the next getInstance then builds a
        // manager for this test's application.
        AppOpenAdManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Running the initializer provider attaches ProcessLifecycleOwner to this test's
        // application, since Robolectric does not start manifest providers on its own.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    @After
    fun tearDown() {
        TestAds.failLoads = false
        // ProcessLifecycleOwner outlives the test: it must see the app leave again.
        controllers.forEach { it.close() }
        // One second covers ProcessLifecycleOwner's delayed stop, so the next test starts with the
        // app in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun log(): List<String> = ShadowLog.getLogsForTag("AppOpenAdManager").map { it.msg }
    private fun shows() = log().count { it == "App Open Ad getoond" }
    /**
     * Waits until loads outnumber shows, meaning an unshown ad is ready; after one load and one
     * show (1 against 1) it waits for the next load.
     */
    private fun adLoaded() = waitFor { log().count { it == "App Open Ad geladen" } > shows() }

    private fun <A : Activity> open(type: Class<A>) =
        Robolectric.buildActivity(type).setup().also { controllers += it; waitFor { true } }

    /** The app goes to the background (ProcessLifecycleOwner stops after its 700 ms delay). */
    private fun leave(c: ActivityController<*>, away: Duration = Duration.ofSeconds(1)) {
        c.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(away)
    }

    private fun comeBack(c: ActivityController<*>) {
        c.restart().resume()
        waitFor { true }
    }

    @Test
    fun showsItsAdWhenTheAppComesBackAfterItsInterval() {
        // The ad loaded at start must be ready before the first activity opens, or MainActivity
        // would find nothing to show.
        adLoaded()
        val main = open(MainActivity::class.java)
        // Only one attempt to show is logged, the one for MainActivity's first appearance.
        assertEquals(listOf("Tonen App Open Ad op MainActivity"), log().filter { it.startsWith("Tonen") })
        assertEquals(1, shows())

        // A fresh ad is loaded before the first return, so a return without a show below comes
        // from the interval and not from a missing ad.
        adLoaded()
        // Four minutes away is still inside the interval since the last show, so the return below
        // shows nothing.
        leave(main, Duration.ofMinutes(4))
        comeBack(main)
        assertEquals(1, shows())

        // About five minutes have now passed since the first show, which the interval allows where
        // four minutes did not.
        leave(main, Duration.ofMinutes(1))
        comeBack(main)
        assertEquals(2, shows())
    }

    @Test
    fun skipsItsScreensAndShowsNothingWhileItsAdIsMissing() {
        adLoaded()
        // ExtraTimeActivity is among the screens the manager skips: an ad is loaded, yet nothing
        // is shown and a skip message is logged instead.
        val extra = open(ExtraTimeActivity::class.java)
        assertEquals(0, shows())
        assertTrue("App Open Ad overgeslagen op ExtraTimeActivity" in log())

        // After a failed load the next return shows nothing but loads again; the one after shows.
        leave(extra)
        // Settings are turned off and then back on with a unit id, so that enabling again starts a
        // load, and that load fails while failLoads is set.
        AppOpenAdManager.getInstance(app).updateSettings(false, null, 0)
        TestAds.failLoads = true
        AppOpenAdManager.getInstance(app).updateSettings(true, "ca-app-pub-test/app-open", 5)
        // failLoads is cleared only after the failure is logged, so that only this one load fails.
        waitFor { "App Open Ad laden mislukt: No fill." in log() }
        TestAds.failLoads = false
        val main = open(MainActivity::class.java)
        // No ad is held after the failed load, so MainActivity's first appearance shows nothing.
        assertEquals(0, shows())
        // Two successful loads means the one at start and the reload that followed the failure.
        waitFor { log().count { it == "App Open Ad geladen" } == 2 }
        leave(main)
        // No ad has been shown since the manager was reset, so a one-second absence is enough for
        // the reloaded ad to show.
        comeBack(main)
        assertEquals(1, shows())
    }
}
