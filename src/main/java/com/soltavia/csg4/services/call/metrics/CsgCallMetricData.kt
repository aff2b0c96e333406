/*
 * One time-stamped sample of call quality, written by Gson under the keys given. Only the
 * receive-side jitter and loss default to null, so the other values must be passed.
 */
package com.soltavia.csg4.services.call.metrics

import com.google.gson.annotations.SerializedName

data class CsgCallMetricData
constructor(
    @SerializedName("time")
    val time: Int,
    @SerializedName("latency")
    val latency: Int?,
    @SerializedName("jitter_rx")
    val jitterRx: Int? = null,
    @SerializedName("jitter_tx")
    val jitterTx: Int?,
    @SerializedName("packet_loss_rx")
    val packetLossRx: Int? = null,
    @SerializedName("packet_loss_tx")
    val packetLossTx: Int?,
)
