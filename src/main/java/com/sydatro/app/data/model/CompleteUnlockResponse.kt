/*
 * Gives an unlock result: visitor token, session expiry and target domain; only isSameDevice names
 * its JSON key.
 */
package com.sydatro.app.data.model

import com.google.gson.annotations.SerializedName

data class CompleteUnlockResponse(
    val unlocked: Boolean,
    val visitorToken: String,
    val sessionExpires: String,
    val websiteDomain: String,
    @SerializedName("is_same_device") val isSameDevice: Boolean = false
)
