package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Stream Session - session state for tracking ads and timer
 */
data class StreamSession(
    @SerializedName("id")
    val id: Int,
    @SerializedName("type")
    val type: String,
    @SerializedName("viewer_id")
    val viewerId: Int? = null,
    @SerializedName("visitor_token")
    val visitorToken: String? = null,
    @SerializedName("stream_code")
    val streamCode: String,
    @SerializedName("stream_id")
    val streamId: Int = 0,
    @SerializedName("group_id")
    val groupId: Int = 0,
    @SerializedName("unlock_code")
    val unlockCode: String,
    @SerializedName("stream_title")
    val streamTitle: String,
    @SerializedName("video_number")
    val videoNumber: Int,
    @SerializedName("is_unlocked")
    val isUnlocked: Boolean,
    @SerializedName("unlocked_at")
    val unlockedAt: String?,
    @SerializedName("expires_at")
    val expiresAt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("ads_viewed")
    val adsViewed: Int,
    @SerializedName("ads_required")
    val adsRequired: Int,
    @SerializedName("session_duration_minutes")
    val sessionDurationMinutes: Int = 60,
    @SerializedName("seconds_remaining")
    val secondsRemaining: Int,
    @SerializedName("minutes_remaining")
    val minutesRemaining: Double,
    @SerializedName("status")
    val status: String,
    @SerializedName("ip_address")
    val ipAddress: String? = null,
    @SerializedName("can_extend")
    val canExtend: Boolean = false,
    // Extra time info
    @SerializedName("extra_time_enabled")
    val extraTimeEnabled: Boolean = false,
    @SerializedName("extra_time_per_ad")
    val extraTimePerAd: Int = 0,
    @SerializedName("extra_time_max")
    val extraTimeMax: Int = 0,
    @SerializedName("total_extra_time_used")
    val totalExtraTimeUsed: Int = 0,
    @SerializedName("extra_time_remaining")
    val extraTimeRemaining: Int = -1,
    // Disable reason
    @SerializedName("disable_reason")
    val disableReason: String? = null,
    // Rewarded ad minutes
    @SerializedName("rewarded_ad_minutes")
    val rewardedAdMinutes: Int = 0
)
