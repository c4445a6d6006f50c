/*
 * Shows the viewer's website and stream sessions in one list, fetched from the server with a
 * visitor token kept in shared preferences, or the device id on first run. loadSessions is the
 * single fetch entry point: it skips a call while one is running or when the last load ended under
 * 30 s ago, and setting lastLoadTime to 0 is how swipe, IP update and extend results force a real
 * fetch. handleSessionsResponse turns the reply into a mixed list of header strings and session
 * objects for SessionAdapter, caches session counts and starts a one-second adapter refresh loop
 * that onPause stops. Adapter callbacks open the extend screen, a delete confirmation or an IP
 * update dialog, and each path reloads afterwards.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.sydatro.app.ads.BannerAdManager
import com.sydatro.app.ads.NativeAdManager
import com.sydatro.app.data.ViewerAuthManager
import com.sydatro.app.data.model.MySessionsResponse
import com.sydatro.app.data.model.StreamSession
import com.sydatro.app.data.model.WebsiteSession
import app.api.ApiClient
import app.device.DeviceFingerprint
import app.device.DeviceIpProvider
import app.device.LocaleHelper
import app.ui.sessions.SessionAdapter
import view.binding.ListScreenBinding
import com.sydatro.app.R
import logging.AppLogger
import tracking.SessionTracker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * All work runs on the main thread, either in callbacks or in lifecycleScope coroutines, so the
 * plain mutable fields below need no synchronization.
 */
class MySessionsActivity : AppCompatActivity() {

    private lateinit var binding: ListScreenBinding
    private lateinit var sessionsAdapter: SessionAdapter
    /**
     * Holds the current one-second tick so stopAutoRefresh can remove exactly that callback from
     * mainHandler.
     */
    private var refreshRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bannerAdManager: BannerAdManager? = null
    private var nativeAdManager: NativeAdManager? = null
    /**
     * Filled once in onCreate and read by loadSessions and deleteSession; both stop with a message
     * when it is null.
     */
    private var visitorToken: String? = null
    /**
     * Wall-clock time when the last load finished, successful or not; 0 means no load yet or a
     * forced reload, and loadSessions treats it as expired.
     */
    private var lastLoadTime: Long = 0
    private val refreshIntervalMs = 30000L
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity reaches STARTED; openExtendPremium launches through it.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
    }
    
    /**
     * Handle the result of the extend flow
     */
    private fun handleActivityResult(result: ActivityResult) {
        // On RESULT_OK the cooldown is 15 s rather than 30 s; for example a load 20 s ago gives
        // 20000 > 15000, lastLoadTime is cleared so loadSessions passes its own 30 s cache check,
        // and a load 10 s ago means no reload but the snackbar still shows.
        if (result.resultCode == RESULT_OK) {
            // Check cooldown to prevent rapid refreshes
            val currentTime = System.currentTimeMillis()
            if ((currentTime - lastLoadTime) > 15000 || lastLoadTime == 0L) {
                lastLoadTime = 0
                if (!loadInProgress) {
                    loadSessions()
                }
            }
            // The extend screen may return a readable duration in "time_text"; without it a
            // generic extended message is shown.
            val timeText = result.data?.getStringExtra("time_text")
            val message = if (!timeText.isNullOrEmpty()) {
                "${getString(R.string.session_extended_with)}: $timeText"
            } else {
                getString(R.string.session_extended)
            }
            Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
        } else {
            // Check if we need to refresh data (not from cache)
            val currentTime = System.currentTimeMillis()
            // Even on cancel, a reload happens only once the 30 s window has run out, which
            // matches the cache check inside loadSessions.
            if ((currentTime - lastLoadTime) > refreshIntervalMs || lastLoadTime == 0L) {
                loadSessions()
            }
        }
    }
    
    /**
     * Setup Banner Ad via manager
     */
    private fun setupBannerAd() {
        // The manager is fetched again on every resume because onPause releases its container.
        bannerAdManager = BannerAdManager.getInstance(this)
        val container = binding.listFrame
        
        if (bannerAdManager?.isBannerAvailable() == true) {
            bannerAdManager?.loadBanner(this, container)
        } else {
            // The banner slot is hidden until an ad is available so the layout does not keep an
            // empty gap.
            container.visibility = View.GONE
            // Retry after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                loadBannerAdDelayed(this, container)
            }, 2000)
        }
    }
    
    /**
     * Single retry: if the banner is still unavailable, nothing more is scheduled and the
     * container stays hidden.
     */
    private fun loadBannerAdDelayed(activity: MySessionsActivity, container: FrameLayout) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.bannerAdManager = BannerAdManager.getInstance(activity)
            if (activity.bannerAdManager?.isBannerAvailable() == true) {
                activity.bannerAdManager?.loadBanner(activity, container)
            }
        }
    }
    
    /**
     * Setup Native Ad via manager
     */
    private fun setupNativeAd() {
        // Three cases: an ad already cached is shown at once, an enabled but unloaded ad is
        // requested, and otherwise the header slot is hidden.
        nativeAdManager = NativeAdManager.getInstance(this)
        val container = binding.headerFrame
        
        if (nativeAdManager?.isAdAvailable() == true) {
            // Ad already loaded - populate immediately
            nativeAdManager?.populateNativeAdView(container)
        } else if (nativeAdManager?.isNativeEnabled() == true) {
            // Load and populate when ready
            nativeAdManager?.loadAd(object : NativeAdManager.NativeAdCallback {
                // The callback may arrive off the main thread, so view work is moved to the UI
                // thread and skipped when the screen has closed meanwhile.
                override fun onNativeAdLoaded() {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            nativeAdManager?.populateNativeAdView(container)
                        }
                    }
                }
                override fun onNativeAdFailed() { runOnUiThread { container.visibility = View.GONE } }
            })
        } else {
            container.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Wrap the base context with the saved locale.
     */
    override fun attachBaseContext(newBase: Context) {
        // Applied before the activity resources are used, so every getString call here returns
        // text in the saved locale.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ListScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.my_sessions)

        // The same preference file and key are read again by updateSessionIp as a token fallback.
        val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        visitorToken = prefs.getString("visitor_token", null)

        // The device id becomes the stored token, so later launches and IP updates read the same
        // value from "sydatro_prefs".
        if (visitorToken == null) {
            // Fall back to the device id as token
            visitorToken = DeviceFingerprint.getDeviceId(this)
            prefs.edit().putString("visitor_token", visitorToken).apply()
        }

        // The adapter must exist before onResume, because loadSessions and the refresh loop both
        // use sessionsAdapter.
        setupRecyclerView()
        setupSwipeRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Force reload if cooldown expired
        val now = System.currentTimeMillis()
        // On the first resume lastLoadTime is 0, so this always fetches; within 30 s of a load
        // only the per-second tick restarts.
        if (now - lastLoadTime > refreshIntervalMs) {
            loadSessions()
        } else {
            startAutoRefresh()
        }
        // Ads are set up on each resume because onPause releases the banner container.
        setupBannerAd()
        setupNativeAd()
    }
    
    override fun onPause() {
        super.onPause()
        // Stops the per-second tick while the screen is hidden; onResume starts it again or
        // reloads.
        stopAutoRefresh()
        bannerAdManager?.releaseContainer()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Repeated here in case the activity is destroyed without a matching pause having cleared
        // the tick.
        stopAutoRefresh()
        bannerAdManager?.releaseContainer()
    }

    /**
     * Set before the coroutine starts and cleared in its finally block, so a second call during a
     * request returns at once.
     */
    private var loadInProgress = false
    private fun loadSessions() {
        if (loadInProgress) {
            android.util.Log.d("MySessionsActivity", "Load already in progress, skipping...")
            return
        }
        
        // Check if we have recent cached data (within 30 seconds)
        val now = System.currentTimeMillis()
        val cacheAge = now - lastLoadTime
        // Example: a load that finished 12 s ago gives cacheAge 12000 < 30000 and returns without
        // a request, only stopping the spinner that a swipe or delete may have started.
        if (cacheAge < refreshIntervalMs && lastLoadTime > 0) {
            android.util.Log.d("MySessionsActivity", "Using cached data (${cacheAge}ms ago)")
            binding.swipeRefresh.isRefreshing = false
            return
        }
        
        val currentToken = visitorToken
        
        if (currentToken == null) {
            android.util.Log.e("MySessionsActivity", "No visitor token found!")
            AppLogger.log("MySessionsActivity", "ERROR: Geen visitor token!")
            showErrorState(getString(R.string.error_no_visitor_token))
            return
        }

        // From here on the finally block below guarantees loadInProgress is cleared and the
        // spinner stopped, including on cancellation.
        loadInProgress = true
        android.util.Log.d("MySessionsActivity", "=== loadSessions() START ===")
        android.util.Log.d("MySessionsActivity", "visitor_token: ${currentToken.take(20)}...")
        AppLogger.log("MySessionsActivity", "=== SESSIES LADEN ===")
        AppLogger.log("MySessionsActivity", "Visitor token: ${currentToken.take(10)}... (length: ${currentToken.length})")
        binding.swipeRefresh.isRefreshing = true
        // An earlier empty or error state is hidden during the load; it comes back only through
        // showEmptyState or showErrorState.
        binding.emptyState.visibility = View.GONE

        lifecycleScope.launch {
            try {
                android.util.Log.d("MySessionsActivity", "Making API call to getMySessions...")
                val deviceId = DeviceFingerprint.getDeviceId(this@MySessionsActivity)
                val viewerId = ViewerAuthManager.getViewerId()
                val response = ApiClient.service.getMySessions(currentToken, deviceId, viewerId)
                handleSessionsResponse(response, currentToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("MySessionsActivity", "=== ERROR in loadSessions() ===")
                android.util.Log.e("MySessionsActivity", "Exception type: ${e.javaClass.name}")
                android.util.Log.e("MySessionsActivity", "Exception message: ${e.message}")
                android.util.Log.e("MySessionsActivity", "Stack trace: ${e.stackTraceToString().take(500)}")
                e.printStackTrace()
                showErrorState(getString(R.string.error_request_failed) + "\n${e.message ?: getString(R.string.unknown_error)}")
            } finally {
                binding.swipeRefresh.isRefreshing = false
                loadInProgress = false
                // Set in finally, so a failed request also starts the 30 s window; only a swipe,
                // IP update or extend result clears it early.
                lastLoadTime = System.currentTimeMillis()
            }
        }
    }
    
    /**
     * Handle sessions API response
     */
    private suspend fun handleSessionsResponse(response: MySessionsResponse, currentToken: String) {
        android.util.Log.d("MySessionsActivity", "API Response received")
        android.util.Log.d("MySessionsActivity", "API Response - Success: ${response.success}, Total: ${response.totalSessions}")
        android.util.Log.d("MySessionsActivity", "Response JSON: $response")
        val responseToken = response.visitorToken
        if (responseToken != null) {
            AppLogger.log("MySessionsActivity", "API response token: ${responseToken.take(10)}...")
            AppLogger.log("MySessionsActivity", "Tokens match: ${responseToken == currentToken}")
            android.util.Log.d("MySessionsActivity", "API returned visitor_token: ${responseToken.take(10)}...")
            android.util.Log.d("MySessionsActivity", "Tokens match: ${responseToken == currentToken}")
        }
        
        if (response.success) {
            // Holds header strings and session objects in display order: website header and
            // sessions first, then stream header and sessions, each header only when its group is
            // non-empty.
            val allSessions = mutableListOf<Any>()
            AppLogger.log("MySessionsActivity", "Processing sessions...")
            // Read once so the displayed list and the cached counts below use the same login
            // state.
            val currentlyLoggedIn = ViewerAuthManager.isLoggedIn()

            response.websiteSessions?.let { 
                android.util.Log.d("MySessionsActivity", "===== WEBSITE SESSIONS DEBUG =====")
                android.util.Log.d("MySessionsActivity", "Total from API: ${it.size}")
                android.util.Log.d("MySessionsActivity", "Viewer logged in: $currentlyLoggedIn")
                it.forEachIndexed { index, ws ->
                    android.util.Log.d("MySessionsActivity", "  [$index] ${ws.websiteName} - viewerId=${ws.viewerId}, status=${ws.status}") 
                }
                android.util.Log.d("MySessionsActivity", "Showing all ${it.size} sessions (no filtering)")
                android.util.Log.d("MySessionsActivity", "==================================")
                AppLogger.log("MySessionsActivity", "Website sessions: ${it.size}")
                it.forEachIndexed { index, ws ->
                    android.util.Log.d("MySessionsActivity", "  Website[$index]: ${ws.websiteName}, expires: ${ws.expiresAt}")
                    AppLogger.log("MySessionsActivity", "  Website[$index]: ${ws.websiteName}")
                }
                // An empty list from the server adds nothing, not even a header, so an all-empty
                // reply leaves allSessions empty.
                if (it.isNotEmpty()) {
                    allSessions.add(getString(R.string.website_sessions_header))
                    allSessions.addAll(it)
                }
            } ?: android.util.Log.d("MySessionsActivity", "Website sessions is NULL")

            response.streamSessions?.let { 
                android.util.Log.d("MySessionsActivity", "Stream sessions: ${it.size} (no filtering)")
                AppLogger.log("MySessionsActivity", "Stream sessions: ${it.size}")
                it.forEachIndexed { index, ss ->
                    android.util.Log.d("MySessionsActivity", "  Stream[$index]: ${ss.streamTitle}, expires: ${ss.expiresAt}")
                    AppLogger.log("MySessionsActivity", "  Stream[$index]: ${ss.streamTitle}")
                }
                if (it.isNotEmpty()) {
                    allSessions.add(getString(R.string.stream_sessions_header))
                    allSessions.addAll(it)
                }
            } ?: android.util.Log.d("MySessionsActivity", "Stream sessions is NULL")

            AppLogger.log("MySessionsActivity", "Total sessions to display: ${allSessions.size}")
            // The displayed list contains every session returned, whatever its viewerId; only the
            // cached counts below are filtered.
            sessionsAdapter.setSessions(allSessions)
            
            // Cache session counts for offline display; sessions of another viewer only count when logged in
            val countedWebsiteSessions = response.websiteSessions?.filter { it.viewerId == null || it.viewerId == 0 || currentlyLoggedIn } ?: emptyList()
            val countedStreamSessions = response.streamSessions?.filter { it.viewerId == null || it.viewerId == 0 || currentlyLoggedIn } ?: emptyList()
            val totalCount = countedWebsiteSessions.size + countedStreamSessions.size
            // Any status other than exactly "expired" counts as active.
            val expiredCount = countedWebsiteSessions.count { it.status == "expired" } + countedStreamSessions.count { it.status == "expired" }
            val activeCount = totalCount - expiredCount
            val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putInt("cached_active_sessions", activeCount)
                .putInt("cached_expired_sessions", expiredCount)
                .apply()
            
            // The tick and SessionTracker start only when there is something to show; an empty
            // list leaves any earlier tick running or stopped as it was.
            if (allSessions.isEmpty()) {
                AppLogger.log("MySessionsActivity", "No sessions - showing empty state")
                showEmptyState()
            } else {
                startAutoRefresh()
                SessionTracker.update(this, response.websiteSessions, response.streamSessions)
            }
        } else {
            android.util.Log.e("MySessionsActivity", "API returned success=false: ${response.error}")
            // A server error message takes precedence over the generic loading error text.
            showErrorState(response.error ?: getString(R.string.error_loading_sessions))
        }
    }

    private fun setupRecyclerView() {
        // The three callbacks map, in order, to the adapter's extend, delete and IP-update
        // actions, each receiving the session object and its type string.
        sessionsAdapter = SessionAdapter(
            { session, type -> openExtendPremium(session, type) },
            { session, type -> showDeleteDialog(session, type) },
            { session, type -> showSessionIpDialog(session, type) }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MySessionsActivity)
            adapter = sessionsAdapter
        }
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            refreshOnSwipe()
        }
    }
    
    /**
     * Refresh sessions on swipe - bypasses cache cooldown for a fresh load
     */
    private fun refreshOnSwipe() {
        // Clearing the timestamp is what lets loadSessions skip its 30 s cache check; an already
        // running load still blocks the call.
        lastLoadTime = 0   // Allow immediate fresh fetch from server
        loadSessions()
    }

    /**
     * Any object that is neither session type falls back to a generic name, so the dialog always
     * has text.
     */
    private fun showDeleteDialog(session: Any, sessionType: String) {
        val name = when (session) {
            is WebsiteSession -> session.websiteName
            is StreamSession -> session.streamTitle
            else -> getString(R.string.session_fallback_name)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.delete_session_title)
            .setMessage(getString(R.string.delete_session_message, name))
            .setPositiveButton(R.string.delete) { _, _ ->
                deleteSession(session, sessionType)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun deleteSession(session: Any, sessionType: String) {
        // Only the two session types carry an id; anything else, such as a header string, is
        // refused with a toast.
        val sessionId = when (session) {
            is WebsiteSession -> session.id
            is StreamSession -> session.id
            else -> {
                Toast.makeText(this, R.string.invalid_session_type, Toast.LENGTH_SHORT).show()
                return
            }
        }

        val token = visitorToken ?: run {
            Toast.makeText(this, R.string.no_visitor_token, Toast.LENGTH_SHORT).show()
            return
        }

        // The spinner is started here and stopped either by the job on failure or by loadSessions
        // after a successful delete.
        binding.swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            DeleteSessionJob(sessionId, sessionType, token, this@MySessionsActivity, session).run()
        }
    }

    /**
     * Runs one delete request for the given activity and then updates that activity's list in
     * place before reloading.
     */
    private class DeleteSessionJob(
        private val sessionId: Int,
        private val sessionType: String,
        private val token: String,
        private val activity: MySessionsActivity,
        private val session: Any
    ) {
        /**
         * Runs in the activity's lifecycleScope, so it is cancelled with the activity and touches
         * views on the main thread.
         */
        suspend fun run() {
            try {
                val response = ApiClient.service.deleteSession(
                    sessionId,
                    sessionType,
                    token,
                    DeviceFingerprint.getDeviceId(activity)
                )

                if (response.success) {
                    Toast.makeText(activity, R.string.session_deleted, Toast.LENGTH_SHORT).show()
                    val currentList = activity.sessionsAdapter.getSessions().toMutableList()
                    // Removes the first element equal to the deleted session object.
                    currentList.remove(session)
                    if (currentList.isNotEmpty()) {
                        // Drop the section header when no session of the deleted type is left
                        val remainingIndex = when (session) {
                            is WebsiteSession -> currentList.indexOfFirst { it is WebsiteSession }
                            is StreamSession -> currentList.indexOfFirst { it is StreamSession }
                            else -> -1
                        }
                        if (remainingIndex == -1) {
                            val header = if (session is WebsiteSession) {
                                activity.getString(R.string.website_sessions_header)
                            } else {
                                activity.getString(R.string.stream_sessions_header)
                            }
                            // Example: [website header, ws1] minus ws1 leaves only the header,
                            // which is removed here, so the list empties and the empty state is
                            // shown below.
                            currentList.removeAll { it is String && it == header }
                        }
                    }
                    activity.sessionsAdapter.setSessions(currentList)
                    if (currentList.isEmpty()) {
                        activity.showEmptyState()
                    }
                    // Fetches only if the last load is older than 30 s; otherwise the cache branch
                    // just stops the spinner started by deleteSession.
                    activity.loadSessions()
                } else {
                    // Failure keeps the list unchanged and only stops the spinner.
                    Toast.makeText(activity, response.error ?: activity.getString(R.string.delete_failed), Toast.LENGTH_LONG).show()
                    activity.binding.swipeRefresh.isRefreshing = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("MySessionsActivity", "Delete error", e)
                Toast.makeText(activity, activity.getString(R.string.delete_error, e.message ?: ""), Toast.LENGTH_LONG).show()
                activity.binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Shares the emptyState view with showErrorState; the two differ only in icon and texts.
     */
    private fun showEmptyState() {
        binding.emptyState.visibility = View.VISIBLE
        binding.emptyIcon.setImageResource(R.drawable.ic_no_sessions)
        binding.titleText.text = getString(R.string.no_sessions_title)
        binding.subtitleText.text = getString(R.string.no_sessions_subtitle)
    }

    /**
     * The message is shown as subtitle; loadSessions hides the whole view again on the next fetch.
     */
    private fun showErrorState(message: String) {
        binding.emptyState.visibility = View.VISIBLE
        binding.emptyIcon.setImageResource(R.drawable.ic_error)
        binding.titleText.text = getString(R.string.error_title)
        binding.subtitleText.text = message
    }

    /**
     * Copies the fields the extend screen needs from either session type into extras and launches
     * it through resultLauncher, so handleActivityResult runs on return.
     */
    private fun openExtendPremium(session: Any, sessionType: String) {
        // Haal session info op
        val sessionId: Int
        val websiteName: String?
        val expiresAt: String?
        val adsCount: Int
        val sessionDurationMinutes: Int
        val contentId: Int
        val contentTypeStr: String
        val streamCode: String?
        val rewardedMinutes: Int
        
        when (session) {
            is WebsiteSession -> {
                sessionId = session.id
                websiteName = session.websiteName
                expiresAt = session.expiresAt
                adsCount = session.adsCount
                sessionDurationMinutes = session.sessionDurationMinutes
                contentId = session.websiteId
                // Only "group" and "stream" are passed through; any other type string becomes
                // "website".
                contentTypeStr = when(sessionType) {
                    "group" -> "group"
                    "stream" -> "stream"
                    else -> "website"
                }
                streamCode = null
                rewardedMinutes = session.rewardedAdMinutes
            }
            is StreamSession -> {
                sessionId = session.id
                websiteName = session.streamTitle
                expiresAt = session.expiresAt
                // Example: groupId 12 and streamId 5 give contentId 12; groupId 0 gives 5.
                contentId = if (session.groupId > 0) session.groupId else session.streamId
                contentTypeStr = when(sessionType) {
                    "group" -> "group"
                    "stream" -> "stream"
                    else -> "website"
                }
                streamCode = session.streamCode
                adsCount = session.adsRequired
                sessionDurationMinutes = session.sessionDurationMinutes
                rewardedMinutes = session.rewardedAdMinutes
            }
            else -> return
        }
        
        val intent = Intent(this, PremiumChoiceActivity::class.java).apply {
            putExtra("is_extend", true)
            putExtra("session_id", sessionId)
            putExtra("website_name", websiteName)
            putExtra("expires_at", expiresAt)
            putExtra("ads_count", adsCount)
            putExtra("session_duration_minutes", sessionDurationMinutes)
            putExtra("premium_content_type", contentTypeStr)
            putExtra("premium_content_id", contentId)
            putExtra("stream_code", streamCode)

            // The same contentId is sent under a type-specific key: group_id with the title as
            // group_name, stream_id, or website_id.
            when (sessionType) {
                "group" -> {
                    putExtra("is_stream", true)
                    putExtra("group_id", contentId)
                    putExtra("group_name", websiteName)
                }
                "stream" -> {
                    putExtra("is_stream", true)
                    putExtra("stream_id", contentId)
                }
                else -> {
                    putExtra("website_id", contentId)
                }
            }
            
            // Pass ads config for extend flow
            putExtra("rewarded_ad_minutes", rewardedMinutes)
        }
        resultLauncher.launch(intent)
    }

    /**
     * Shows the IP stored with the session next to the device's current IP and offers to update
     * the session to the current one.
     */
    private fun showSessionIpDialog(session: Any, sessionType: String) {
        val sessionId: Int
        // This local value shadows the field: it is the token stored on the session, may be null,
        // and updateSessionIp then falls back to the stored preference token.
        val visitorToken: String?
        
        when (session) {
            is WebsiteSession -> {
                sessionId = session.id
                visitorToken = session.visitorToken
            }
            is StreamSession -> {
                sessionId = session.id
                visitorToken = session.visitorToken
            }
            else -> return
        }
        
        // IP address stored with the session
        val sessionIp = when (session) {
            is WebsiteSession ->
                session.ipAddress ?: getString(R.string.ip_unavailable)
            is StreamSession ->
                session.ipAddress ?: getString(R.string.ip_unavailable)
            else -> getString(R.string.ip_unavailable)
        }

        // Fetch the current device IP from server before showing dialog
        lifecycleScope.launch {
            // Any failure or empty answer from the server falls back to the local address, so the
            // dialog is always shown, unless the screen has closed and cancelled the request.
            val serverIp = try {
                val ipResponse = ApiClient.service.getMyPublicIp()
                if (ipResponse.success && !ipResponse.ipAddress.isNullOrEmpty()) ipResponse.ipAddress
                else DeviceIpProvider.getLocalIpAddress()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.w("MySessionsActivity", "Could not fetch device IP for dialog: ${e.message}")
                DeviceIpProvider.getLocalIpAddress()
            }
            AlertDialog.Builder(this@MySessionsActivity)
                .setTitle(getString(R.string.update_ip_title))
                .setMessage(
                    getString(R.string.update_ip_message, sessionIp, serverIp)
                )
                .setPositiveButton(getString(R.string.update_ip)) { _, _ ->
                    updateSessionIp(sessionId, sessionType, visitorToken)
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        }
    }
    
    /**
     * Removes any previous tick first so repeated calls never leave two loops running; the first
     * tick is posted at once, then every 1000 ms.
     */
    private fun startAutoRefresh() {
        stopAutoRefresh()
        refreshRunnable = object : Runnable {
            override fun run() {
                sessionsAdapter.refresh()
                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.post(refreshRunnable!!)
    }
    
    private fun stopAutoRefresh() {
        refreshRunnable?.let { mainHandler.removeCallbacks(it) }
    }
    
    /**
     * The token is chosen as the session's own token, then the stored preference token; when both
     * are null the method returns without a message.
     */
    private fun updateSessionIp(sessionId: Int, sessionType: String, visitorToken: String?) {
        val prefs = getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE)
        val prefsToken = prefs.getString("visitor_token", null)
        val token = visitorToken ?: prefsToken ?: return
        android.util.Log.d("MySessionsActivity", "updateSessionIp: using token=${token.take(8)}... (session=${visitorToken?.take(8)}, prefs=${prefsToken?.take(8)})")
        lifecycleScope.launch {
            try {
                val deviceId = DeviceFingerprint.getDeviceId(this@MySessionsActivity)
                android.util.Log.d("MySessionsActivity", "Fetching public IP from server...")
                // The public IP is fetched again rather than reused from the dialog; here a thrown
                // request error goes to the error toast instead of falling back to the local
                // address.
                val ipResponse = ApiClient.service.getMyPublicIp()
                val serverIp = if (ipResponse.success && !ipResponse.ipAddress.isNullOrEmpty()) {
                    ipResponse.ipAddress
                } else {
                    android.util.Log.w("MySessionsActivity", "Failed to get public IP from server, using fallback")
                    DeviceIpProvider.getLocalIpAddress()
                }
                android.util.Log.d("MySessionsActivity", "Updating session IP to: $serverIp")
                val response = ApiClient.service.updateSessionIp(
                    sessionId, sessionType, token, deviceId, serverIp
                )
                
                if (response.success) {
                    Toast.makeText(this@MySessionsActivity, getString(R.string.ip_updated), Toast.LENGTH_SHORT).show()
                    // Clearing the timestamp makes the following loadSessions fetch fresh data
                    // that shows the new IP.
                    lastLoadTime = 0  // Force reload on next check
                    loadSessions()
                } else {
                    Toast.makeText(this@MySessionsActivity, response.error ?: getString(R.string.ip_update_failed), Toast.LENGTH_LONG).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("MySessionsActivity", "Update IP error: ${e.message}", e)
                Toast.makeText(this@MySessionsActivity, getString(R.string.ip_update_error, e.message ?: getString(R.string.unknown_error)), Toast.LENGTH_LONG).show()
            }
        }
    }
}
