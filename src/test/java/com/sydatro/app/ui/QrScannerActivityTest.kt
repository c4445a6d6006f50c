/*
 * Robolectric tests that drive QrScannerActivity from camera frame to outcome. Each test first
 * writes a QR code image and puts its path in the "camera.frame.image" system property, then opens
 * the scanner with camera permission held or refused. It then runs the main looper until the
 * scanner closes, and reads the toast or the PremiumChoiceActivity intent it left. A local server,
 * started once for the class with three seeded codes, answers the verification requests. Every
 * scanner built is kept in controllers, so @After can tear it down and clear the frame property
 * before the next test.
 */
package com.sydatro.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sydatro.app.R
import com.sydatro.app.TestServer
import com.sydatro.app.waitFor
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScannerActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // w1234 carries every field the PremiumChoiceActivity extras are checked against.
            // wab12 has only website id 12, so the format test can tell which website code a scan
            // reached. s4321 is a stream code in group 31, which makes the group the premium
            // target.
            TestServer.start(
                """{"codes": [
                  {"code": "w1234", "id": 1, "type": "website", "website_id": 11, "website_name": "Demo News",
                   "domain": "news.example", "smartlink_urls": ["https://ads.example/1", "https://ads.example/2"],
                   "smartlink_id": 3, "ads_count": 2, "session_duration_minutes": 45, "extra_time_enabled": true,
                   "extra_time_per_ad_seconds": 300, "extra_time_max_seconds": 1800, "rewarded_ad_minutes": 30},
                  {"code": "wab12", "id": 2, "type": "website", "website_id": 12},
                  {"code": "s4321", "id": 3, "type": "stream", "stream_id": 21, "group_id": 31, "group_name": "Cup"}
                ]}"""
            )
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every scanner opened in a test, including ones that already finished, so none outlives
     * it.
     */
    private val controllers = mutableListOf<ActivityController<QrScannerActivity>>()

    @After
    fun closeScanners() {
        // Runs the remaining lifecycle steps in Android's order, pause before stop before destroy,
        // on each scanner.
        controllers.forEach { it.pause().stop().destroy() }
        // Without this, a test that sets no frame would still see the previous test's QR code.
        System.clearProperty("camera.frame.image")
    }

    /** A PNG file holding a QR code of [text], named as the camera's frame image. */
    private fun cameraSees(text: String) {
        // A 240 by 240 matrix, where true marks a dark module.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // Dark modules become black pixels and the rest white, so the decoder reads a plain
            // black-on-white code.
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        // A new temp file for each call, so a second scan in the same test never reuses the first
        // image.
        val file = File.createTempFile("qrframe", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("camera.frame.image", file.path)
    }

    private fun openScanner(cameraAllowed: Boolean): QrScannerActivity {
        // The permission is set on the application before the activity is built, so its first
        // permission check already sees the answer.
        if (cameraAllowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // The controller is recorded before setup(), so the scanner is still torn down if setup
        // throws. setup() takes the activity through create, start and resume, which is where the
        // camera and the permission request begin.
        return Robolectric.buildActivity(QrScannerActivity::class.java).also { controllers += it }.setup().get()
    }

    /** Waits while letting the main clock run, past the scanner's one-second hold before verifying. */
    private fun waitWithClock(condition: () -> Boolean) = waitFor(10_000) {
        // Each poll moves the main looper's clock 100 ms ahead, so the one-second hold is passed
        // after about ten polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * The preview gets exactly one child once the camera shows the frame, and has none while the
     * camera is off.
     */
    private fun cameraShowsFrame(activity: QrScannerActivity) =
        activity.findViewById<PreviewView>(R.id.cameraPreview).childCount == 1

    /** Scans [text] and returns the PremiumChoiceActivity intent the scanner started before closing. */
    private fun scanToPremiumChoice(text: String): Intent {
        cameraSees(text)
        val activity = openScanner(cameraAllowed = true)
        // Plain waiting would never get past the hold, because only the looper clock moving on
        // lets the scanner finish.
        waitWithClock { activity.isFinishing }
        val intent = shadowOf(activity).nextStartedActivity
        // The scanned text is the assertion message, so a failing format names itself.
        assertEquals(text, PremiumChoiceActivity::class.java.name, intent?.component?.className)
        return intent
    }

    private fun requestResult(activity: QrScannerActivity, granted: Boolean) {
        // Reads the request the activity made, as the system dialog would receive it.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // On a grant, the app's permission is updated as well, so any later checkSelfPermission
        // agrees with the result passed in.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The activity's own request code is passed back, so its handler matches the request it
        // made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Runs whatever the result handler posted, such as starting the camera or closing, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cameraStartsWhenPermissionIsHeldOrGranted() {
        cameraSees("hello")
        val allowed = openScanner(cameraAllowed = true)
        // No permission request at all when the permission is already held.
        assertNull(shadowOf(allowed).lastRequestedPermission)
        assertTrue(cameraShowsFrame(allowed))

        val asked = openScanner(cameraAllowed = false)
        // Without permission the camera stays off while the request is open.
        assertFalse(cameraShowsFrame(asked))
        requestResult(asked, granted = true)
        assertTrue(cameraShowsFrame(asked))
        // The frame "hello" is no known code, and an unknown format does not close the scanner.
        assertFalse(asked.isFinishing)
    }

    @Test
    fun deniedPermissionToastsAndCloses() {
        // A valid code is on screen, so a close can only come from the refusal, since the camera
        // never started.
        cameraSees("w1234")
        val activity = openScanner(cameraAllowed = false)
        requestResult(activity, granted = false)
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertFalse(cameraShowsFrame(activity))
    }

    @Test
    fun scannedCodeIsVerifiedAndOpensPremiumChoice() {
        // Upper case W1234 still reaches seed code w1234.
        cameraSees("W1234")
        val activity = openScanner(cameraAllowed = true)
        // The overlay appears while the code is being verified, and the scanner stays open until
        // the hold's clock time passes.
        waitFor { activity.findViewById<View>(R.id.overlayFrame).visibility == View.VISIBLE }
        assertFalse(activity.isFinishing)
        waitWithClock { activity.isFinishing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PremiumChoiceActivity::class.java.name, intent.component?.className)
        assertEquals(1, intent.getIntExtra("code_id", -1))
        assertEquals(11, intent.getIntExtra("website_id", -1))
        // A website code gives stream id 0, not the -1 default, so the extra is present.
        assertEquals(0, intent.getIntExtra("stream_id", -1))
        assertEquals("Demo News", intent.getStringExtra("website_name"))
        assertEquals("news.example", intent.getStringExtra("website_domain"))
        assertEquals("website", intent.getStringExtra("content_type"))
        assertEquals("https://ads.example/1", intent.getStringExtra("smartlink_url"))
        assertEquals(listOf("https://ads.example/1", "https://ads.example/2"), intent.getStringArrayListExtra("smartlink_urls"))
        assertEquals(3, intent.getIntExtra("smartlink_id", -1))
        assertEquals(2, intent.getIntExtra("ads_count", -1))
        // A fresh scan has viewed no ads yet.
        assertEquals(0, intent.getIntExtra("ads_viewed", -1))
        assertFalse(intent.getBooleanExtra("is_stream", true))
        assertFalse(intent.getBooleanExtra("is_same_device", true))
        assertEquals(45, intent.getIntExtra("session_duration_minutes", -1))
        assertTrue(intent.getBooleanExtra("extra_time_enabled", false))
        assertEquals(300, intent.getIntExtra("extra_time_per_ad_seconds", -1))
        assertEquals(1800, intent.getIntExtra("extra_time_max_seconds", -1))
        // For a website code, the premium target is the website itself: type website and id 11.
        assertEquals("website", intent.getStringExtra("premium_content_type"))
        assertEquals(11, intent.getIntExtra("premium_content_id", -1))
        assertEquals(30, intent.getIntExtra("rewarded_ad_minutes", -1))
    }

    @Test
    fun refusedOrMalformedCodeShowsTheErrorAndCloses() {
        // The server refuses the code: its error text.
        cameraSees("w9999")
        val refused = openScanner(cameraAllowed = true)
        waitWithClock { refused.isFinishing }
        // The server's refusal text is shown as it is, not a local string.
        assertEquals("Invalid or unknown code", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(refused).nextStartedActivity)

        // A deep-link code of a length no endpoint takes fails before any request.
        cameraSees("crediads://unlock?code=ABCDEF")
        val malformed = openScanner(cameraAllowed = true)
        waitWithClock { malformed.isFinishing }
        assertEquals(app.getString(R.string.verify_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(malformed).nextStartedActivity)
    }

    @Test
    fun scannedFormatsGiveTheirCode() {
        // Website codes: the code's website id tells which code was verified.
        mapOf(
            "crediads://unlock?code=W1234" to 11,
            "https://sydatro.example/unlock?code=W1234" to 11,
            "CREDIADS: AB12" to 12,
            "AB12" to 12,
        ).forEach { (text, websiteId) ->
            val intent = scanToPremiumChoice(text)
            assertEquals(text, websiteId, intent.getIntExtra("website_id", -1))
            assertFalse(text, intent.getBooleanExtra("is_stream", true))
        }
        // Stream codes go to the stream endpoint; the stream's group wins for premium.
        listOf("sydatro://unlock?code=S4321", "CREDIADS:s4321", "S4321").forEach { text ->
            val intent = scanToPremiumChoice(text)
            assertEquals(text, 21, intent.getIntExtra("stream_id", -1))
            assertTrue(text, intent.getBooleanExtra("is_stream", false))
            // Because s4321 has group 31, premium is offered for the group, not the single stream
            // 21.
            assertEquals(text, "group", intent.getStringExtra("premium_content_type"))
            assertEquals(text, 31, intent.getIntExtra("premium_content_id", -1))
            assertEquals(text, "Cup", intent.getStringExtra("group_name"))
        }
    }

    @Test
    fun unknownFormatToastsAndScanningGoesOn() {
        cameraSees("hello world")
        val activity = openScanner(cameraAllowed = true)
        // Waiting for a second toast, with the latest still the unknown-format text, shows the
        // scanner went on analysing after the first rejection.
        waitFor { ShadowToast.shownToastCount() >= 2 }
        assertEquals(app.getString(R.string.unknown_qr_format), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The overlay never appeared, since no verification started.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlayFrame).visibility)
    }
}
