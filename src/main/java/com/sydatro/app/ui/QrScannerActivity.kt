/*
 * Runs a full-screen camera scanner that reads QR codes, turns the scanned text into a short code,
 * checks that code with the server and then opens PremiumChoiceActivity with the server's reply.
 * onCreate creates the analysis thread before it asks for camera permission. startCamera then
 * binds a preview and a frame analyzer, whose frames go through analyzeImage to ML Kit. Decoded
 * values pass to processQrValue, which sets isProcessing so that later frames are closed unread,
 * shows an overlay and, after one second, hands the code to verifyCode. isProcessing is cleared
 * only when a value is rejected; once a code is parsed, every outcome of verifyCode finishes the
 * activity.
 */
package com.sydatro.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import app.api.ApiClient
import com.sydatro.app.data.model.ApiResponse
import app.device.DeviceFingerprint
import app.device.LocaleHelper
import com.sydatro.app.R
import logging.AppLogger
import view.binding.QrScannerBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class QrScannerActivity : AppCompatActivity() {

    private lateinit var binding: QrScannerBinding
    /**
     * Single thread that runs analyzeImage for every camera frame. It is created in onCreate and
     * shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Gate shared by analyzeImage and processQrValue. While it is true, incoming frames are closed
     * without being scanned and further barcode values are ignored. It is set on the first
     * accepted value and cleared only on the early-return paths of processQrValue.
     */
    private var isProcessing = false

    private fun onBarcodeValue(value: String) {
        processQrValue(value)
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the Activity Result API requires. If the user refuses, a toast is shown and the scanner
     * closes, because it cannot work without the camera.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startCamera()
        } else {
            Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Controleert of de camera-permissie is verleend, en start de camera of vraagt
     * de permissie indien nodig.
     */
    private fun checkCameraPermission() {
        when {
            // When the permission is already granted, the camera starts at once and no dialog is
            // shown.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> startCamera()

            else -> permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Verwerkt de gescande QR-waarde en laat de code verifiëren.
     */
    private fun processQrValue(value: String) {
        // Several barcodes in one frame, or frames still in flight, can deliver values back to
        // back. Only the first gets past this check until the flag is cleared again.
        if (isProcessing) return

        isProcessing = true
        val trimmedValue = value.trim()

        Log.d("QrScannerActivity", "QR value (raw): '$value'")
        Log.d("QrScannerActivity", "QR value (trimmed): '$trimmedValue'")

        AppLogger.log("QrScanner", "Raw waarde: '$value'")
        AppLogger.log("QrScanner", "Getrimde waarde: '$trimmedValue'")
        AppLogger.log("QrScanner", "Lengte: ${trimmedValue.length}")

        // Extract and normalize the code from different QR code formats:
        // 1. Deep link: crediads://unlock?code=... or sydatro://unlock?code=...
        // 2. HTTP URL with a code parameter
        // 3. Plain code: 4 alphanumeric chars (gets a 'w' prefix)
        // 4. Plain code: 5 chars starting with 's' or 'w'
        // 5. CREDIADS:<code> prefix
        val code = when {
            // Deep link scheme - extract code parameter and normalize
            trimmedValue.startsWith("crediads://unlock", ignoreCase = true) ||
            trimmedValue.startsWith("sydatro://unlock", ignoreCase = true) -> {
                val uri = Uri.parse(trimmedValue)
                val extractedCode = uri.getQueryParameter("code")
                if (extractedCode != null) {
                    AppLogger.log("QrScanner", "Deep link code geëxtraheerd: $extractedCode")
                    extractedCode.trim().lowercase()
                } else {
                    Log.e("QrScannerActivity", "No code parameter in deep link")
                    AppLogger.log("QrScanner", "ERROR: Geen code parameter in deep link")
                    // Clearing the flag before returning lets the next frame be scanned. Otherwise
                    // the scanner would stay blocked with no verification pending.
                    isProcessing = false
                    return
                }
            }
            // HTTP URL - extract code parameter and normalize
            trimmedValue.startsWith("http", ignoreCase = true) && trimmedValue.contains("code=") -> {
                // The "http" prefix also matches https. contains is a plain substring test, so a
                // URL with only a "barcode=" parameter passes it too; getQueryParameter then
                // returns null and the value is dropped without a toast.
                val uri = Uri.parse(trimmedValue)
                val extractedCode = uri.getQueryParameter("code")
                if (extractedCode != null) {
                    extractedCode.trim().lowercase()
                } else {
                    Log.e("QrScannerActivity", "No code parameter in HTTP URL")
                    isProcessing = false
                    return
                }
            }
            // CREDIADS: prefix
            trimmedValue.startsWith("CREDIADS:", ignoreCase = true) -> {
                // 9 is the length of "CREDIADS:", so "CREDIADS:AB12" yields "AB12", which becomes
                // "wab12", while "CREDIADS:s1234" stays "s1234". Length is not checked here, so
                // "CREDIADS:s12" becomes "s12" and is rejected later in verifyCode.
                val extractedCode = trimmedValue.substring(9)
                extractedCode.trim().lowercase().let { normalized ->
                    // Add 'w' prefix if code doesn't already have s/w prefix
                    if (!normalized.startsWith("s") && !normalized.startsWith("w")) {
                        "w$normalized"
                    } else {
                        normalized
                    }
                }
            }
            // Plain code - 5 chars starting with s or w
            trimmedValue.length == 5 &&
            (trimmedValue.lowercase().startsWith("s") || trimmedValue.lowercase().startsWith("w")) -> {
                // Only the length and the first letter are checked; the other four characters may
                // be anything, so "S12-4" becomes "s12-4".
                trimmedValue.lowercase()
            }
            // Plain code - 4 alphanumeric chars
            trimmedValue.length == 4 &&
            trimmedValue.lowercase().all { it.isLetterOrDigit() && (it.isDigit() || it in 'a'..'z') } -> {
                // 4-char codes always get a 'w' prefix
                "w${trimmedValue.lowercase()}"
            }
            // Unknown format
            else -> {
                // Reached for anything else, such as a 6-character plain code or a 4-character
                // code with a letter outside a–z after lowercasing. "AB12" instead matched the
                // branch above and became "wab12".
                Log.e("QrScannerActivity", "Unknown QR format (length ${trimmedValue.length}): '$trimmedValue'")
                AppLogger.log("QrScanner", "ERROR: Onbekend QR formaat")
                AppLogger.log("QrScanner", "Lengte: ${trimmedValue.length}")
                AppLogger.log("QrScanner", "Inhoud: '$trimmedValue'")
                // runOnUiThread runs the block at once on the main thread and posts it from any
                // other thread. Because the flag is cleared below, an unknown QR code that stays
                // in view triggers this toast again on later frames.
                runOnUiThread {
                    showUnknownFormatToast()
                }
                isProcessing = false
                return
            }
        }

        Log.d("QrScannerActivity", "Parsed code: $code")
        AppLogger.log("QrScanner", "Geparseerde code: $code")
        AppLogger.log("QrScanner", "Code verzonden naar MainActivity")

        // Laat de overlay zien
        runOnUiThread {
            showResultAnimation()
        }

        // Verifieer de code via de server
        lifecycleScope.launch {
            // The 1000 ms pause outlasts the 200 ms fade-in, so the overlay is fully shown before
            // the request starts. The coroutine belongs to lifecycleScope, so it is cancelled if
            // the activity is destroyed during the wait.
            delay(1000)
            verifyCode(code)
        }
    }

    /**
     * Toont een melding dat het QR-formaat niet herkend is.
     */
    private fun showUnknownFormatToast() {
        Toast.makeText(
            this,
            R.string.unknown_qr_format,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Toont de overlay-animatie na een geslaagde scan.
     */
    private fun showResultAnimation() {
        binding.overlayFrame.visibility = View.VISIBLE
        // Alpha is reset to 0 before animating, so the fade always starts from invisible.
        binding.overlayFrame.alpha = 0f
        binding.overlayFrame.animate()
            .alpha(1f)
            .setDuration(200)
            .start()
    }

    /**
     * Analyseert een camera-frame op zoek naar een QR-code via ML Kit.
     */
    private fun analyzeImage(imageProxy: ImageProxy) {
        // Skipped frames must still be closed. With STRATEGY_KEEP_ONLY_LATEST, CameraX delivers no
        // new frame until the current one is closed.
        if (isProcessing) {
            imageProxy.close()
            return
        }

        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            // The rotation is passed along so ML Kit reads the frame in its displayed orientation
            // rather than the sensor's.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            // A new scanner client is created for each frame and released in the complete listener
            // below.
            val scanner = BarcodeScanning.getClient()
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) {
                        Log.d("QrScannerActivity", "Barcode detected - valueType: ${barcode.valueType}, rawValue: ${barcode.rawValue}, displayValue: ${barcode.displayValue}")

                        // Log all barcodes immediately
                        AppLogger.log("QrScanner", "=== QR CODE GESCAND ===")
                        AppLogger.log("QrScanner", "Type: ${barcode.valueType}")
                        AppLogger.log("QrScanner", "RawValue: ${barcode.rawValue}")
                        AppLogger.log("QrScanner", "DisplayValue: ${barcode.displayValue}")

                        // Only logs the URL details; the value itself is taken in the next block.
                        if (barcode.valueType == Barcode.TYPE_URL) {
                            val url = barcode.url?.url
                            val title = barcode.url?.title
                            Log.d("QrScannerActivity", "URL barcode - url: $url, title: $title")
                            AppLogger.log("QrScanner", "URL: ${barcode.url?.url}")
                        }

                        // Ondersteun zowel URL- als tekst-QR-codes
                        if (barcode.valueType == Barcode.TYPE_URL || barcode.valueType == Barcode.TYPE_TEXT) {
                            // rawValue is preferred, and the URL field and displayValue are used
                            // only when the earlier ones are null. If the first barcode in a frame
                            // is rejected by processQrValue, the flag is clear again and a second
                            // barcode in the same frame still gets its turn.
                            val value = barcode.rawValue ?: barcode.url?.url ?: barcode.displayValue
                            if (value != null) {
                                onBarcodeValue(value)
                            }
                        }
                    }
                }
                .addOnFailureListener {
                    // A failed scan is only printed. The complete listener still closes the frame,
                    // so the next frame is analysed normally.
                    it.printStackTrace()
                }
                .addOnCompleteListener {
                    // The complete listener runs after both success and failure, so every frame
                    // handed to the scanner is closed exactly once, and so is its scanner client.
                    imageProxy.close()
                    scanner.close()
                }
        } else {
            // Frames without a media image are closed at once, so the stream keeps running.
            imageProxy.close()
        }
    }

    /**
     * Koppelt de sluitknop aan het afsluiten van deze activity.
     */
    private fun setupBackButton() {
        binding.closeButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Start de camera en koppelt de QR-analyzer aan de lifecycle.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            // The listener runs on the main executor after the future has completed, so get()
            // returns without blocking.
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
                }

            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    // Frames go to the single camera thread, not the main thread; ML Kit's
                    // listeners then report back on the main thread.
                    it.setAnalyzer(cameraExecutor) { imageProxy ->
                        analyzeImage(imageProxy)
                    }
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // unbindAll comes first, so binding again cannot clash with use cases that are
                // already bound. bindToLifecycle then starts and stops the camera along with this
                // activity.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
            } catch (e: Exception) {
                // A bind failure shows a toast but leaves the activity open without a camera.
                Toast.makeText(this, R.string.camera_start_failed, Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Verifieert de code via de juiste API-endpoint op basis van het formaat.
     */
    private fun verifyCode(code: String) {
        lifecycleScope.launch {
            try {
                // The endpoint is chosen from the length and first character of the normalised
                // code: "s1234" goes to the stream endpoint and "wab12" to verifyCode. A
                // 4-character code, which can come only from a deep link or HTTP URL, also goes to
                // verifyCode. Anything else throws below and ends in showVerifyFailure.
                val isStream = code.length == 5 && code[0] == 's'
                val isWebsite = code.length == 5 && code[0] == 'w'
                val is4Char = code.length == 4

                // When no token is stored, an empty string is used. The token and the device ID
                // are sent only to the stream endpoint.
                val visitorToken = getSharedPreferences("sydatro_prefs", MODE_PRIVATE).getString("visitor_token", "") ?: ""
                val deviceId = DeviceFingerprint.getDeviceId(this@QrScannerActivity)

                val response = if (isStream) {
                    // Stream verification endpoint with visitor token and device_id
                    ApiClient.service.verifyStreamCode(
                        streamCode = code,
                        visitorToken = visitorToken,
                        deviceId = deviceId
                    )
                } else if (isWebsite || is4Char) {
                    // Gebruik het verificatie-endpoint voor 5-tekens w-codes en 4-tekens codes
                    ApiClient.service.verifyCode(code)
                } else {
                    throw Exception("Ongeldige code formaat")
                }

                if (response.success) {
                    AppLogger.log("QrScanner", "Code verified, navigating to PremiumChoice")

                    // Determine content type for premium unlock
                    val contentType = when {
                        // A positive groupId wins over the code type. With groupId 7 and a stream
                        // code, the type is "group" with ID 7; with groupId 0 and a stream code,
                        // it is "stream" with streamId, or 0 when that is absent.
                        response.groupId != null && response.groupId > 0 -> "group"
                        isStream -> "stream"
                        else -> "website"
                    }

                    // Determine content ID based on type
                    val contentId = when {
                        response.groupId != null && response.groupId > 0 -> response.groupId
                        isStream -> response.streamId ?: 0
                        else -> response.websiteId ?: 0
                    }

                    AppLogger.log("QrScanner", "Premium Type: $contentType, ID: $contentId, GroupID: ${response.groupId}")

                    // Navigeer naar PremiumChoiceActivity
                    val intent = Intent(this@QrScannerActivity, PremiumChoiceActivity::class.java).apply {
                        // sessionId is preferred over codeId, and 0 is used when both are missing.
                        putExtra("code_id", response.sessionId ?: response.codeId ?: 0)
                        putExtra("website_id", response.websiteId ?: 0)
                        putExtra("stream_id", response.streamId ?: 0)
                        putExtra("website_name", response.websiteName ?: "")
                        putExtra("group_name", response.groupName)
                        putExtra("website_domain", response.websiteDomain)
                        putExtra("content_type", response.contentType ?: "website")
                        putExtra("smartlink_url", response.smartlinkUrl)
                        // Pass the list of smartlink URLs
                        val smartlinkUrlsList = response.smartlinkUrls ?: listOf(response.smartlinkUrl ?: "")
                        putStringArrayListExtra("smartlink_urls", ArrayList(smartlinkUrlsList))
                        putExtra("smartlink_id", response.smartlinkId ?: 0)
                        // Missing server values fall back to fixed defaults, such as 5 ads here
                        // and 60 session minutes below.
                        putExtra("ads_count", response.adsCount ?: 5)
                        putExtra("ads_viewed", 0) // Start vanaf 0
                        putExtra("unlock_url", response.unlockUrl)
                        putExtra("is_same_device", false)

                        // Stream data
                        putExtra("is_stream", isStream)
                        putExtra("session_duration_minutes", response.sessionDurationMinutes ?: 60)
                        putExtra("extra_time_enabled", response.extraTimeEnabled ?: false)
                        putExtra("extra_time_per_ad_seconds", response.extraTimePerAdSeconds ?: 0)
                        putExtra("extra_time_max_seconds", response.extraTimeMaxSeconds ?: 0)

                        // Premium unlock info
                        putExtra("premium_content_type", contentType)
                        // content_type carries the server's field, defaulting to "website", while
                        // premium_content_type and premium_content_id carry the values derived
                        // above; both are sent.
                        putExtra("premium_content_id", contentId)
                        putExtra("rewarded_ad_minutes", response.rewardedAdMinutes ?: 0)
                    }
                    startActivity(intent)
                    // Finishing removes the scanner from the back stack, so Back on the next
                    // screen does not return to the camera.
                    finish()
                } else {
                    runOnUiThread {
                        // lifecycleScope runs on the main thread, so this block runs immediately.
                        showVerifyError(response)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the activity is destroyed, is
                // not reported as a failed verification.
                throw e
            } catch (e: Exception) {
                AppLogger.log("QrScanner", "Verify error: ${e.message}")
                runOnUiThread {
                    showVerifyFailure()
                }
            }
        }
    }

    /**
     * Toont een foutmelding wanneer de verificatie van de code mislukt is.
     */
    private fun showVerifyError(response: ApiResponse<Any>) {
        val errorMsg = response.error ?: getString(R.string.no_error_message)
        Toast.makeText(this@QrScannerActivity, errorMsg, Toast.LENGTH_LONG).show()
        // Every outcome of a parsed code finishes the activity, and isProcessing is never cleared
        // on these paths. A new scan therefore needs a fresh scanner.
        finish()
    }

    /**
     * Toont een foutmelding bij een onverwachte verificatie-fout.
     */
    private fun showVerifyFailure() {
        Toast.makeText(
            this@QrScannerActivity,
            R.string.verify_failed,
            Toast.LENGTH_LONG
        ).show()
        finish()
    }

    /**
     * Past de actieve taal toe op de basis-context van deze activity.
     */
    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before it reaches the superclass, so the layout and strings
        // loaded later in this activity come from the context that LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = QrScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must be created before checkCameraPermission, because startCamera can run straight away
        // and its listener passes this executor to setAnalyzer.
        cameraExecutor = Executors.newSingleThreadExecutor()

        setupBackButton()
        checkCameraPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets analyzer tasks already submitted finish, but it accepts no new ones.
        cameraExecutor.shutdown()
    }
}
