/*
 * Carries a server reply on premium pricing for one content item, decoded by Gson, with its
 * PremiumOption choices.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only success has no default; when built in Kotlin, premiumAvailable starts false, creditValueEur
 * 0.10, and other fields null.
 */
data class PremiumPricingResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("premium_available")
    val premiumAvailable: Boolean = false,
    @SerializedName("content_name")
    val contentName: String? = null,
    @SerializedName("content_type")
    val contentType: String? = null,
    @SerializedName("content_id")
    val contentId: Int? = null,
    @SerializedName("options")
    val options: List<PremiumOption>? = null,
    @SerializedName("credit_value_eur")
    val creditValueEur: Double = 0.10,
    @SerializedName("message")
    val message: String? = null
)
