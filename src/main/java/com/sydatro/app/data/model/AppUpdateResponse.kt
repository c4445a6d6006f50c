/*
 * Holds an app update check reply mapped from snake_case JSON keys: the newest version code and
 * name, where to get it, release notes and whether installing it is forced.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Most fields have Kotlin defaults, so a reply built without update data reads as no update,
 * version code 0, no forced update and a minimum version of 1.0.0.
 */
data class AppUpdateResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    @SerializedName("latest_version_code") val latestVersionCode: Int = 0,
    @SerializedName("latest_version_name") val latestVersionName: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("play_store_url") val playStoreUrl: String? = null,
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("min_version_name") val minVersionName: String = "1.0.0",
    @SerializedName("release_notes") val releaseNotes: String? = null,
)
