package com.sydatro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README "Start", `mvn -B -q -Pstart test-compile`): does the host's part of
 * starting the app. Not a test: the `start` profile runs this main() after test-compile.
 */
fun main() {
    // runClasses runs synchronously, so the result is complete here.
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exit status is 0 only when every test of StartScreen passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Robolectric creates the Application from the manifest; this resolves the manifest's launcher
 * activity through the package manager, creates and resumes it, waits for the start-up work, prints
 * the shown texts and writes a PNG of the screen (system property start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreen {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // With no seed, the bundled seed.json is served and api.base.url is set before
            // Robolectric creates the Application for the test.
            val server = TestServer.start()
            println("Backend stand-in (bundled seed.json) at ${server.url()}")
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest declares no launcher activity")
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The class name comes from the resolved launch intent; asSubclass throws if it is not an
        // Activity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume with the launch intent.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        // Start-up work: the Application's ad-settings fetch and the screen's own requests, and
        // the main-thread posts they lead to.
        val end = System.currentTimeMillis() + 10_000
        // The main looper is paused, so posts run only when idled; the sleep gives background
        // threads real time. The loop gives up after 10 s rather than failing.
        while (!SydaTroApplication.isAdSettingsLoaded && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Then ten more rounds, 2 s of looper time and 0.5 s of real time, for the screen's own
        // requests.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }

        val decor = activity.window.decorView
        println("${activity.javaClass.simpleName}, shown texts:")
        fun walk(view: View) {
            // isShown needs the view and all its ancestors to be visible, so texts in hidden
            // containers are skipped.
            if (view is TextView && view.isShown && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(decor)

        // A decor filling the 360x640 dp screen at xhdpi, 2 pixels per dp, gives 720x1280 pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        decor.draw(android.graphics.Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png (${bitmap.width}x${bitmap.height})")
    }
}
