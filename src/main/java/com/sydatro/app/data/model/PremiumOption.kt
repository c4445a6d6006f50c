/*
 * One Gson-decoded premium choice: duration and label, with its credit cost and euro price.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class PremiumOption(
    @SerializedName("duration")
    val duration: String,
    @SerializedName("label")
    val label: String,
    @SerializedName("credits")
    val credits: Double,
    @SerializedName("price_eur")
    val priceEur: Double
)
