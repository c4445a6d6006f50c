package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Response model for a Google Play purchase
 */
data class GooglePlayPurchaseResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("error")
    val error: String? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("credit_balance")
    val creditBalance: Double? = null,
    
    @SerializedName("credits_added")
    val creditsAdded: Double? = null,
    
    @SerializedName("package_name")
    val packageName: String? = null,
    
    @SerializedName("already_processed")
    val alreadyProcessed: Boolean = false
)
