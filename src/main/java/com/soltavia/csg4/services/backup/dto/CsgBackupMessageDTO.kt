/*
 * Models one backed-up message read by Gson, whose timestamps come either as numeric seconds in a
 * v2 field or as a string field. Each date getter prefers the v2 value, parses the string only
 * when v2 is null, and maps zero to null. The date and isValid getters build on those getters and
 * pick one by direction.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

data class CsgBackupMessageDTO(
    @SerializedName("guid") val guid: String?,
    @SerializedName("message_status") val messageStatus: Int?,

    @SerializedName("timestamp_delivered") val timestampDelivered: String?,
    @SerializedName("timestamp_read") val timestampRead: String?,
    @SerializedName("timestamp_received") val timestampReceived: String?,
    @SerializedName("timestamp_sent") val timestampSent: String?,

    @SerializedName("timestamp_delivered_v2") val timestampDeliveredV2: Double?,
    @SerializedName("timestamp_read_v2") val timestampReadV2: Double?,
    @SerializedName("timestamp_received_v2") val timestampReceivedV2: Double?,
    @SerializedName("timestamp_sent_v2") val timestampSentV2: Double?,

    @SerializedName("origin_uid") val originUid: String?,
    @SerializedName("incoming") val incoming: Boolean?,
    @SerializedName("content") val content: String?,

    @Transient
    val contactId: Long
) {
    val deliveredDate: Date?
        get() = (timestampDeliveredV2 ?: timestampDelivered?.toDouble())?.let {
            if (it != 0.0) Date((it * 1000).toLong()) else null
        }

    val readDate: Date?
        get() = (timestampReadV2 ?: timestampRead?.toDouble())?.let {
            if (it != 0.0) Date((it * 1000).toLong()) else null
        }

    val receivedDate: Date?
        get() = (timestampReceivedV2
            ?: timestampReceived?.toDouble())?.let { if (it != 0.0) Date((it * 1000).toLong()) else null }

    val sentDate: Date?
        get() = (timestampSentV2 ?: timestampSent?.toDouble())?.let {
            if (it != 0.0) Date((it * 1000).toLong()) else null
        }

    /**
     * A null incoming flag falls to the sent time.
     */
    val date: Date?
        get() = if (incoming == true) receivedDate else sentDate

    /**
     * Only the timestamp for the message's direction must be present and non-zero, so an incoming
     * record needs no sent time.
     */
    val isValid: Boolean
        get() = guid != null && messageStatus != null && incoming != null && content != null && (if (incoming == true) receivedDate != null else sentDate != null)
}
