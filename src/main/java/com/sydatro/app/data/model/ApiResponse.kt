/*
 * Describes one JSON reply from the server as a single flat data class that Gson fills by key
 * name. The class carries one set of status fields plus optional fields for codes, sessions,
 * websites, streams, groups, smartlinks, ad counts and extra session time. Callers read whichever
 * fields apply to the request they sent and ignore the rest.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String?,

    @SerializedName("error")
    val error: String?,

    @SerializedName("code_id")
    val codeId: Int? = null,

    @SerializedName("session_id")
    val sessionId: Int? = null,

    @SerializedName("website_id")
    val websiteId: Int? = null,

    @SerializedName("stream_id")
    val streamId: Int? = null,

    @SerializedName("stream_name")
    val streamName: String? = null,

    @SerializedName("group_name")
    val groupName: String? = null,

    @SerializedName("group_id")
    val groupId: Int? = null,

    @SerializedName("website_name")
    val websiteName: String? = null,

    @SerializedName("website_domain")
    val websiteDomain: String? = null,

    @SerializedName("content_type")
    val contentType: String? = null,

    @SerializedName("smartlink_url")
    val smartlinkUrl: String? = null,

    @SerializedName("smartlink_urls")
    val smartlinkUrls: List<String>? = null,

    @SerializedName("smartlink_id")
    val smartlinkId: Int? = null,

    @SerializedName("ads_count")
    val adsCount: Int? = null,

    @SerializedName("ads_viewed")
    val adsViewed: Int? = null,

    @SerializedName("visitor_token")
    val visitorToken: String? = null,

    @SerializedName("device_id")
    val deviceId: String? = null,

    @SerializedName("unlock_url")
    val unlockUrl: String? = null,

    @SerializedName("ads_required")
    val adsRequired: Int? = null,

    @SerializedName("complete")
    val complete: Boolean? = null,

    @SerializedName("unlocked")
    val unlocked: Boolean? = null,

    @SerializedName("session_expires")
    val sessionExpires: String? = null,

    @SerializedName("is_same_device")
    val isSameDevice: Boolean? = null,

    @SerializedName("session_duration_minutes")
    val sessionDurationMinutes: Int? = null,

    @SerializedName("extra_time_enabled")
    val extraTimeEnabled: Boolean? = null,

    @SerializedName("extra_time_per_ad_seconds")
    val extraTimePerAdSeconds: Int? = null,

    @SerializedName("extra_time_max_seconds")
    val extraTimeMaxSeconds: Int? = null,

    @SerializedName("extra_ads_viewed")
    val extraAdsViewed: Int? = null,

    @SerializedName("rewarded_ad_minutes")
    val rewardedAdMinutes: Int? = null
)
