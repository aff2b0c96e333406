/*
 * Metric report for one call, written by Gson under the keys given. It carries its time-stamped
 * CsgCallMetricData samples in the data list.
 */
package com.soltavia.csg4.services.call.metrics

import com.google.gson.annotations.SerializedName

/**
 * Serializable object, mapped to a JSON object
 */
data class CsgCallMetricReport
/**
 * Only client (default 0) and mediaRelay (default null) may be left out. Every other field must be
 * supplied, even when its value is null.
 */
constructor(
    @SerializedName("log_session_id")
    val logSessionId: String,
    @SerializedName("alias")
    val alias: String?,
    @SerializedName("peer")
    val peer: String?,
    @SerializedName("type")
    val type: Int,
    @SerializedName("version")
    val version: String,
    @SerializedName("call_id")
    val callId: String?,
    @SerializedName("client")
    val client: Int = 0,
    @SerializedName("address")
    val address: String?,
    @SerializedName("media_relay")
    val mediaRelay: String? = null,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("duration")
    val duration: Long,
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val data: List<CsgCallMetricData>,
)
