/*
 * Holds a JSON reply read through Gson, with each property bound to the snake_case key named in
 * its SerializedName annotation.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Carries a success flag, the Tapjoy enabled flag, SDK key and placement name, plus the user's id
 * and credit totals; only userId is nullable.
 */
data class TapjoySettingsResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("tapjoy_enabled")
    val tapjoyEnabled: Boolean = false,
    
    @SerializedName("tapjoy_sdk_key")
    val tapjoySdkKey: String = "",
    
    @SerializedName("tapjoy_placement_name")
    val tapjoyPlacementName: String = "offerwall_unit",
    
    @SerializedName("user_id")
    val userId: Int? = null,
    
    @SerializedName("total_earned_credits")
    val totalEarnedCredits: Int = 0,
    
    @SerializedName("credit_balance")
    val creditBalance: Int = 0
)
