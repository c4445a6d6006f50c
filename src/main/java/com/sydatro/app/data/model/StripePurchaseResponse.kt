package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Stripe Purchase Response
 */
data class StripePurchaseResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("checkout_url")
    val checkoutUrl: String? = null,
    @SerializedName("session_id")
    val sessionId: String? = null
)
