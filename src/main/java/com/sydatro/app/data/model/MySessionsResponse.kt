package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Response model listing the visitor's website and stream sessions
 */
data class MySessionsResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("error")
    val error: String? = null,
    
    @SerializedName("visitor_token")
    val visitorToken: String? = null,
    
    @SerializedName("website_sessions")
    val websiteSessions: List<WebsiteSession>? = null,
    
    @SerializedName("stream_sessions")
    val streamSessions: List<StreamSession>? = null,
    
    @SerializedName("total_sessions")
    val totalSessions: Int = 0,
    
    @SerializedName("timestamp")
    val timestamp: String? = null
)
