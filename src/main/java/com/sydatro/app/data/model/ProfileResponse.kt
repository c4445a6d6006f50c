package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The viewer's profile, the reply to both reading and updating it. emailChanged matters only
 * after an update; null there counts as unchanged.
 */
data class ProfileResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("viewer_id") val viewerId: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("credit_balance") val creditBalance: Double? = null,
    @SerializedName("email_verified") val emailVerified: Boolean = false,
    @SerializedName("email_changed") val emailChanged: Boolean? = null
)
