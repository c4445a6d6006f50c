package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.api.ApiClient
import com.sydatro.app.R
import app.device.DeviceFingerprint
import text.StringTruncator
import logging.AppLogger
import kotlinx.coroutines.CancellationException

/**
 * Verifieert een stream- of website-code via de API en navigeert naar [PremiumChoiceActivity].
 *
 * Codeformaat:
 *  - Stream-code:  "s1234" (5 karakters, begint met "s")
 *  - Website-code: "w1234" (5 karakters, begint met "w")
 *  - Legacy:       4 karakters
 */
suspend fun MainActivity.verifyCodeCoroutine(code: String) {
    // Every exit path, including the format error thrown below, ends in the finally block, which
    // hides the progress bar and re-enables the button.
    try {
        // Bepaal code-type op basis van lengte en eerste karakter
        val isStream = code.length == 5 && code[0] == 's'
        // The prefix check is case-sensitive, so "S1234" or "W1234" match no flag and reach the
        // format-error branch.
        val isWebsite = code.length == 5 && code[0] == 'w'
        // Any 4-character code counts as legacy, whatever its characters are.
        val isLegacy = code.length == 4  // Legacy: 4 karakters
        
        AppLogger.log("MainActivity", "Code type: isStream=$isStream, isWebsite=$isWebsite, isLegacy=$isLegacy")
        AppLogger.log("MainActivity", "API call starten...")
        
        // Haal visitor token op
        val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        val visitorToken = prefs.getString("visitor_token", "") ?: ""
        
        // Haal device_id op
        val canonicalDeviceId = DeviceFingerprint.getDeviceId(this)
        
        // Roep passende API aan gebaseerd op code type
        val response = when {
            isStream -> {
                // Stream code: gebruik verifyStreamCode met visitor token en device_id
                ApiClient.service.verifyStreamCode(code, visitorToken, canonicalDeviceId)
            }
            // Website and legacy codes are sent without the visitor token or device id.
            isWebsite || isLegacy -> {
                // Website code (w1234) of legacy code: gebruik verifyCode
                ApiClient.service.verifyCode(code)
            }
            else -> {
                // Onbekend formaat - fout
                throw Exception("Ongeldige code formaat. Gebruik s1234 voor streams of w1234 voor websites")
            }
        }
        
        // On failure the user only sees a generic toast; response.error reaches the logs alone.
        if (response.success) {
            AppLogger.log("MainActivity", "API SUCCESS: Code geldig!")
            AppLogger.log("MainActivity", "SmartlinkURL: ${response.smartlinkUrl}")
            AppLogger.log("MainActivity", "SmartlinkURLs count: ${response.smartlinkUrls?.size ?: 0}")
            AppLogger.log("MainActivity", "AdsCount: ${response.adsCount}")
            
            // Sla visitor token op
            response.visitorToken?.let { token ->
                // The stored token is replaced only when the response carries one; a null keeps
                // the previous value.
                prefs.edit().putString("visitor_token", token).apply()
                AppLogger.log("MainActivity", "Visitor token opgeslagen: ${StringTruncator.truncate(token, 10)}...")
                android.util.Log.d("MainActivity", "Saved visitor_token from API")
            }
            
            // Sla browser device_id van de server op
            response.deviceId?.let { serverDeviceId ->
                if (serverDeviceId.isNotEmpty()) {
                    // An empty server id is skipped, so it never overwrites a stored
                    // browser_device_id.
                    prefs.edit().putString("browser_device_id", serverDeviceId).apply()
                    AppLogger.log("MainActivity", "Browser device_id opgeslagen: ${StringTruncator.truncate(serverDeviceId, 10)}...")
                    android.util.Log.d("MainActivity", "Saved browser_device_id from API: $serverDeviceId")
                }
            }
            
            // Clear ingevulde inputs
            android.util.Log.d("MainActivity", "Clearing inputs...")
            clearInputs()
            android.util.Log.d("MainActivity", "Inputs cleared, starting activity")
            
            // Open Premium Choice activity met website/stream info
            val intent = Intent(this, PremiumChoiceActivity::class.java).apply {
                // Falls back to sessionId, then to 0, when codeId is null.
                putExtra("code_id", response.codeId ?: response.sessionId ?: 0)
                putExtra("website_id", response.websiteId ?: 0)
                putExtra("stream_id", response.streamId ?: 0)
                putExtra("website_name", response.websiteName)
                putExtra("group_name", response.groupName)
                putExtra("website_domain", response.websiteDomain)
                putExtra("premium_content_type", response.contentType ?: "website")
                putExtra("is_stream", isStream)  // Geef door of dit een stream of website code is
                
                // Gebruik group_id als beschikbaar (voor streams), anders stream_id
                val contentId = if (isStream) {
                    // A groupId of 0 or less counts as absent. For example, groupId=0 and
                    // streamId=7 give 7.
                    response.groupId?.takeIf { it > 0 } ?: response.streamId ?: 0
                } else {
                    response.websiteId ?: 0
                }
                putExtra("premium_content_id", contentId)
                
                // Sla group_id apart op (indien beschikbaar)
                response.groupId?.takeIf { it > 0 }?.let { putExtra("group_id", it) }
                
                // Smartlink fields
                putExtra("smartlink_url", response.smartlinkUrl)
                // Without a list, the single smartlinkUrl is wrapped as one element. If both are
                // null, that element is an empty string, so the list is never empty.
                putStringArrayListExtra("smartlink_urls", ArrayList(response.smartlinkUrls ?: listOf(response.smartlinkUrl ?: "")))
                putExtra("smartlink_id", response.smartlinkId ?: 0)
                
                // Ad fields
                putExtra("ads_count", response.adsCount)
                putExtra("ads_viewed", response.adsViewed)
                putExtra("unlock_url", response.unlockUrl)
                
                // Same device detection
                val isSameDevice = isAutoFilled()
                putExtra("is_same_device", isSameDevice)
                
                // Session duration (minutes) - from API or default
                putExtra("session_duration_minutes", response.sessionDurationMinutes ?: 60)
                
                // Extra time per ad - from API or defaults
                putExtra("extra_time_enabled", response.extraTimeEnabled ?: false)
                putExtra("extra_time_per_ad_seconds", response.extraTimePerAdSeconds ?: 0)
                putExtra("extra_time_max_seconds", response.extraTimeMaxSeconds ?: 0)
                putExtra("rewarded_ad_minutes", response.rewardedAdMinutes ?: 0)
            }
            startActivity(intent)
            
            // Reset autofilled flag
            setAutoFilled(false)
        } else {
            AppLogger.log("MainActivity", "API FAILURE: ${response.error}")
            android.util.Log.e("MainActivity", "Verification failed: ${response.error}")
            showToast(getString(R.string.code_verification_error), Toast.LENGTH_LONG)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.log("MainActivity", "EXCEPTION: ${e::class.java.simpleName} - ${e.message}")
        android.util.Log.e("MainActivity", "Verification error: ${e.message}", e)
        showToast(getString(R.string.code_verification_error), Toast.LENGTH_LONG)
    } finally {
        binding.progressBar.visibility = View.GONE
        binding.tertiaryButton.isEnabled = true
    }
}
