/*
 * Rating payload for one log session, written by Gson. The rating and issue are plain integers
 * rather than enum values.
 */
package com.soltavia.csg4.services.call.rating

import com.google.gson.annotations.SerializedName

internal data class CsgCallRatingReport(
    @SerializedName("log_session_id")
    val logSessionId: String,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("issue")
    val issue: Int?,
    @SerializedName("comment")
    val comment: String?
)
