package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to a request for a session's smartlinks. smartlinkUrls is null when the key is absent.
 */
data class SmartlinkResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String? = null,
    @SerializedName("smartlink_urls") val smartlinkUrls: List<String>? = null
)
