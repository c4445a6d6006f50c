/*
 * A success flag with the AppMessage list, which the constructor defaults to empty.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class AppMessagesResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("messages")
    val messages: List<AppMessage> = emptyList()
)
