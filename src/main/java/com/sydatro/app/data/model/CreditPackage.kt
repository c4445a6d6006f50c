package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One credit package for sale. totalCredits is credits plus bonusCredits as the server counts it;
 * the Play product id is null or empty for packages sold through Stripe only.
 */
data class CreditPackage(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("credits") val credits: Double,
    @SerializedName("bonus_credits") val bonusCredits: Double = 0.0,
    @SerializedName("total_credits") val totalCredits: Double,
    @SerializedName("price_eur") val priceEur: Double,
    @SerializedName("google_play_product_id") val googlePlayProductId: String? = null,
    @SerializedName("is_popular") val isPopular: Boolean = false
)
