package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * One credit movement. type is "purchase", "spend", "bonus" or "refund"; amount is negative for
 * spending.
 */
data class CreditTransaction(
    @SerializedName("type") val type: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("description") val description: String? = null
)
