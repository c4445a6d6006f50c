/*
 * A success flag plus AdSettingsData, which is null when the data key is missing.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class AdSettingsResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("data")
    val data: AdSettingsData? = null
)
