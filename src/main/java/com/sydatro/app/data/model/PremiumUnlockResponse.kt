package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to a premium unlock paid with credits.
 */
data class PremiumUnlockResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null
)
