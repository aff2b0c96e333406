package com.soltavia.csg4.services.push.requests

import com.google.gson.annotations.SerializedName

/** The body of the backend's push registration. */
class CsgPushRequest(
    val token: String,
    val uid: String,
    val did: String,
    @SerializedName("sender_id") val senderId: String
)
