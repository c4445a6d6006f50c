package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to an unlock paid for by one rewarded ad.
 */
data class RewardedAdUnlockResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null
)
