package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * IP Address response model
 */
data class IpAddressResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("ip_address")
    val ipAddress: String?,
    
    @SerializedName("timestamp")
    val timestamp: String?
)
