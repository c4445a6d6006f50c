/*
 * One server message with an id, a title and text; the constructor defaults messageType to "info"
 * and priority to 0.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class AppMessage(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("title")
    val title: String,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("message_type")
    val messageType: String = "info",
    
    @SerializedName("priority")
    val priority: Int = 0
)
