package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to a reported ad revenue event.
 */
data class AdRevenueResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null
)
