/*
 * Reports whether premium access is held, with the unlock's id, duration type and expiry kept as
 * the raw values the JSON sends.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * hasPremium defaults to false; the unlock fields stay null when absent.
 */
data class CheckPremiumResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("has_premium") val hasPremium: Boolean = false,
    @SerializedName("unlock_id") val unlockId: Int? = null,
    @SerializedName("duration_type") val durationType: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
