/*
 * Describes the JSON body of a viewer authentication reply, with each property bound to its
 * snake_case key through Gson's SerializedName annotation.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only success is required, and every other field is nullable or defaulted, so a bare failure
 * reply still maps.
 */
data class ViewerAuthResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("viewer_id") val viewerId: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("credit_balance") val creditBalance: Double? = null,
    @SerializedName("auth_token") val authToken: String? = null,
    @SerializedName("email_verified") val emailVerified: Boolean = false
)
