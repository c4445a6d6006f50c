/*
 * Maps the JSON reply to a code check onto one Kotlin object through Gson, pairing each snake_case
 * key with a camelCase property through @SerializedName. It carries the session, website and
 * stream identity, the smartlink targets, ad counters, unlock data and the timing settings for
 * extra time.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also emits a no-arg constructor that Gson can use, and
 * keys missing from the JSON keep those values; for example, a reply without ads_count yields
 * adsCount = 5 and sessionDurationMinutes = 60. Ids and strings stay null when absent, so callers
 * must check them before use.
 */
data class VerifyCodeResponse(
    @SerializedName("code_id") val codeId: Int? = null,
    @SerializedName("session_id") val sessionId: Int? = null,
    @SerializedName("website_id") val websiteId: Int? = null,
    @SerializedName("stream_id") val streamId: Int? = null,
    @SerializedName("website_name") val websiteName: String? = null,
    @SerializedName("stream_name") val streamName: String? = null,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("website_domain") val websiteDomain: String? = null,
    @SerializedName("content_type") val contentType: String? = null,
    @SerializedName("smartlink_url") val smartlinkUrl: String? = null,
    @SerializedName("smartlink_urls") val smartlinkUrls: List<String>? = null,
    @SerializedName("smartlink_id") val smartlinkId: Int? = null,
    @SerializedName("ads_count") val adsCount: Int = 5,
    @SerializedName("ads_viewed") val adsViewed: Int = 0,
    @SerializedName("visitor_token") val visitorToken: String? = null,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("unlock_url") val unlockUrl: String? = null,
    @SerializedName("unlock_code") val unlockCode: String? = null,
    @SerializedName("session_duration_minutes") val sessionDurationMinutes: Int = 60,
    @SerializedName("extra_time_enabled") val extraTimeEnabled: Boolean = false,
    @SerializedName("extra_time_per_ad_seconds") val extraTimePerAdSeconds: Int = 60,
    @SerializedName("extra_time_max_seconds") val extraTimeMaxSeconds: Int = 0,
    @SerializedName("extra_ads_viewed") val extraAdsViewed: Int = 0,
    @SerializedName("rewarded_ad_minutes") val rewardedAdMinutes: Int = 0
)
