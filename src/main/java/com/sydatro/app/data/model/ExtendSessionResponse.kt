package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to extending a session with watched ads.
 */
data class ExtendSessionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null
)
