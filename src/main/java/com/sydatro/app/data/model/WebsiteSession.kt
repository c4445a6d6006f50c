/*
 * Holds one website session decoded by Gson from snake_case JSON. It combines the visited site,
 * the session's timing and status, and the settings for adding time through rewarded ads.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The owner fields viewerId and visitorToken are both nullable. Timing arrives as the expires_at
 * and created_at strings plus precomputed secondsRemaining and hoursRemaining. The extra-time
 * group defaults to disabled with zero minutes, while extraTimeRemaining defaults to -1, which
 * keeps it apart from a real remainder of zero.
 */
data class WebsiteSession(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String,
    @SerializedName("viewer_id") val viewerId: Int? = null,
    @SerializedName("visitor_token") val visitorToken: String? = null,
    @SerializedName("website_id") val websiteId: Int,
    @SerializedName("website_name") val websiteName: String,
    @SerializedName("domain") val domain: String,
    @SerializedName("ads_count") val adsCount: Int,
    @SerializedName("session_duration_minutes") val sessionDurationMinutes: Int = 60,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("seconds_remaining") val secondsRemaining: Int,
    @SerializedName("hours_remaining") val hoursRemaining: Double,
    @SerializedName("status") val status: String,
    @SerializedName("ip_address") val ipAddress: String? = null,
    @SerializedName("can_extend") val canExtend: Boolean = true,
    // Rewarded ad extra time fields
    @SerializedName("extra_time_enabled") val extraTimeEnabled: Boolean = false,
    @SerializedName("extra_time_per_ad") val extraTimePerAd: Int = 0,
    @SerializedName("extra_time_max") val extraTimeMax: Int = 0,
    @SerializedName("total_extra_time_used") val totalExtraTimeUsed: Int = 0,
    @SerializedName("extra_time_remaining") val extraTimeRemaining: Int = -1,
    @SerializedName("disable_reason") val disableReason: String? = null,
    @SerializedName("rewarded_ad_minutes") val rewardedAdMinutes: Int = 0
)
