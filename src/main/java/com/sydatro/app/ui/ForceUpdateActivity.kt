/*
 * Shows a full-screen update prompt with the installed and latest versions and a single button to
 * get the new build. startForceUpdate puts the target version and two URLs into extras and starts
 * this screen in a fresh task. onCreate reads those extras back and wires the button. If the app
 * was installed from Play and a store URL was given, the button opens the store page; otherwise it
 * opens the download URL and shows a progress state, which onResume clears whenever the screen
 * returns.
 */
package com.sydatro.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.device.LocaleHelper
import com.google.android.material.button.MaterialButton
import com.sydatro.app.data.PaymentManager
import com.sydatro.app.R

/**
 * Blocking full-screen update prompt.
 * No dismiss option — only "Update" button.
 */
class ForceUpdateActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)

        // Missing extras fall back to defaults, so an absent store URL sends every tap down the
        // download branch.
        val latestVersion   = intent.getStringExtra("latest_version") ?: "?"
        val playStoreUrl    = intent.getStringExtra("play_store_url") ?: ""
        val apkDownloadUrl  = intent.getStringExtra("apk_download_url") ?: "https://updates.example/app.apk"
        // This is read once, and the click handler reuses the value instead of checking the
        // installer on each tap.
        val cachedIsPlayStore = PaymentManager.isInstalledFromPlayStore(this)

        // The installed versionName fills the first placeholder and the latest version fills the
        // second.
        findViewById<TextView>(R.id.tvVersionInfo).text =
            getString(R.string.force_update_message, packageManager.getPackageInfo(packageName, 0).versionName, latestVersion)

        val btnUpdate   = findViewById<MaterialButton>(R.id.btnUpdate)
        val progress    = findViewById<ProgressBar>(R.id.progressBar)
        val tvStatus    = findViewById<TextView>(R.id.tvStatus)

        btnUpdate.setOnClickListener {
            // Both conditions must hold, so a Play install with an empty store URL still takes the
            // download branch.
            if (cachedIsPlayStore && playStoreUrl.isNotEmpty()) {
                // Installed from Play Store — open Play Store page
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
                } catch (e: Exception) {
                    // Retry once with the same URL
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(playStoreUrl)))
                    } catch (_: Exception) {}
                }
            } else {
                // Sideloaded / non-Play Store — open the APK download URL
                try {
                    progress.visibility = View.VISIBLE
                    tvStatus.visibility = View.VISIBLE
                    tvStatus.text = getString(R.string.update_downloading)
                    // Disabled so repeated taps cannot launch the download more than once; onResume
                    // enables it again when the user comes back without having installed.
                    btnUpdate.isEnabled = false

                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkDownloadUrl)))
                } catch (e: Exception) {
                    btnUpdate.isEnabled = true
                    progress.visibility = View.GONE
                    tvStatus.visibility = View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return, including the first display, so coming back from the download
        // leaves the button usable.
        findViewById<MaterialButton>(R.id.btnUpdate).isEnabled = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
    }

    /** Block back press — user must update */
    override fun onBackPressed() {
        // Intentionally empty — no dismiss allowed
    }

    companion object {
        fun startForceUpdate(
            context: Context,
            latestVersionName: String,
            playStoreUrl: String,
            apkDownloadUrl: String
        ) {
            val intent = Intent(context, ForceUpdateActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK removes the task's other activities, so nothing sits
                // beneath this screen. NEW_TASK also lets a non-activity context start it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("latest_version", latestVersionName)
                putExtra("play_store_url", playStoreUrl)
                putExtra("apk_download_url", apkDownloadUrl)
            }
            context.startActivity(intent)
        }
    }
}
