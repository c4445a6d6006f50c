/*
 * Holds the server's ad configuration, with Gson mapping each snake_case JSON key to a property
 * through SerializedName. AdSettingsResponse carries one instance, or null, in its data field.
 * Flags switch ad formats on or off, counts cap rewarded plays, and nullable strings hold AdMob
 * unit ids.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson uses,
 * and a key absent from the JSON keeps its default: smartlinks stay on, and rewarded ads cap at 3
 * per hour and 10 per day.
 */
data class AdSettingsData(
    @SerializedName("rewarded_ads_enabled")
    val rewardedAdsEnabled: Boolean = false,
    
    @SerializedName("smartlinks_ads_enabled")
    val smartlinksAdsEnabled: Boolean = true,
    
    @SerializedName("has_rewarded_ads")
    val hasRewardedAds: Boolean = false,
    
    @SerializedName("max_rewarded_per_hour")
    val maxRewardedPerHour: Int = 3,
    
    @SerializedName("max_rewarded_per_day")
    val maxRewardedPerDay: Int = 10,
    
    @SerializedName("rewarded_ads_per_unlock")
    val rewardedAdsPerUnlock: Int = 1,
    
    @SerializedName("webview_count")
    val webviewCount: Int = 1,
    
    @SerializedName("banner_ads_enabled")
    val bannerAdsEnabled: Boolean = false,
    
    @SerializedName("interstitial_ads_enabled")
    val interstitialAdsEnabled: Boolean = false,
    
    @SerializedName("admob_rewarded_unit_id")
    val admobRewardedUnitId: String? = null,
    
    @SerializedName("admob_banner_unit_id")
    val admobBannerUnitId: String? = null,
    
    @SerializedName("admob_interstitial_unit_id")
    val admobInterstitialUnitId: String? = null,
    
    @SerializedName("app_open_ads_enabled")
    val appOpenAdsEnabled: Boolean = false,
    
    @SerializedName("admob_app_open_unit_id")
    val admobAppOpenUnitId: String? = null,
    
    @SerializedName("app_open_ad_interval_minutes")
    val appOpenAdIntervalMinutes: Int = 5,
    
    @SerializedName("native_ads_enabled")
    val nativeAdsEnabled: Boolean = false,
    
    @SerializedName("admob_native_unit_id")
    val admobNativeUnitId: String? = null,
    
    @SerializedName("tapjoy_enabled")
    val tapjoyEnabled: Boolean = false
)
