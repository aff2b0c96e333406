/*
 * Holds one backed-up notification read by Gson, with timestampDate converting seconds and
 * preferring the numeric field over the string one.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

data class CsgBackupNotificationDTO(
    @SerializedName("guid") val guid: String? = null,
    @SerializedName("action_type") val actionType: Int? = null,
    @SerializedName("member_uid") val memberUid: String? = null,
    @SerializedName("timestamp_sent") val timestampSent: String? = null,
    @SerializedName("timestamp") val timestamp: Double? = null,
    @SerializedName("id") val id: String? = null,

    @Transient
    val contactId: Long
) {
    val timestampDate: Date?
        get() = (timestamp ?: timestampSent?.toDouble())?.let {
            if (it != 0.0) Date((it * 1000).toLong()) else null
        }

    /**
     * guid is not checked here, and a zero timestamp counts as missing.
     */
    val isValid: Boolean
        get() = actionType != null && memberUid != null && id != null && timestampDate != null
}
