package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * [Gson] entity of a key exchange.
 *
 * @param contactId Contact ID.
 */
data class CsgBackupKeyExchangeDTO (
        @SerializedName("is_key_up")
        val isKeyUp: Boolean?,
        @SerializedName("fingerprint")
        val fingerprint: String?,
        @SerializedName("guid")
        val guid: String?,
        @SerializedName("message_status")
        val messageStatus: Int?,
        @SerializedName("timestamp_delivered")
        val timestampDelivered: String?,
        @SerializedName("timestamp_read")
        val timestampRead: String?,
        @SerializedName("timestamp_received")
        val timestampReceived: String?,
        @SerializedName("timestamp_sent")
        val timestampSent: String?,
        @SerializedName("timestamp_delivered_v2")
        val timestampDeliveredV2: Double?,
        @SerializedName("timestamp_read_v2")
        val timestampReadV2: Double?,
        @SerializedName("timestamp_received_v2")
        val timestampReceivedV2: Double?,
        @SerializedName("timestamp_sent_v2")
        val timestampSentV2: Double?,
        @SerializedName("incoming")
        val incoming: Boolean?,
        @Transient
        val contactId: Long,
) {

        /**
         * Method to convert `timestampDeliveredV2` (or else `timestampDelivered`) value to [Date].
         *
         * @return Returns a [Date] object.
         */
        val deliveredDate get() : Date? {
                // The V2 number wins; the legacy string is parsed only when V2 is null, and a
                // non-numeric string throws NumberFormatException.
                val item = timestampDeliveredV2 ?: timestampDelivered?.toDouble()

                // Values are seconds, so 1.5 becomes Date(1500 ms) and anything finer than a
                // millisecond is truncated. Zero is treated as unset and gives null.
                return if (item == null || item == .0) null else
                        Date(item.times(1000).toLong())
        }

        /**
         * Method to convert `timestampReadV2` (or else `timestampRead`) value to [Date].
         *
         * @return Returns a [Date] object.
         */
        val readDate get() : Date? {
                val item = timestampReadV2 ?: timestampRead?.toDouble()

                return if (item == null || item == .0) null else
                        Date(item.times(1000).toLong())
        }

        /**
         * Method to convert `timestampReceivedV2` (or else `timestampReceived`) value to [Date].
         *
         * @return Returns a [Date] object.
         */
        val receivedDate get() : Date? {
                val item = timestampReceivedV2 ?: timestampReceived?.toDouble()

                return if (item == null || item == .0) null else
                        Date(item.times(1000).toLong())
        }

        /**
         * Method to convert `timestampSentV2` (or else `timestampSent`) value to [Date].
         *
         * @return Returns a [Date] object.
         */
        val sentDate get() : Date? {
                val item = timestampSentV2 ?: timestampSent?.toDouble()

                return if (item == null || item == .0) null else
                        Date(item.times(1000).toLong())
        }

        /**
         * Method to obtain the correct [Date] of the entity, depends if it's incoming of not.
         *
         * @return Returns a [Date] object.
         */
        val timestamp get() : Date? {
                // A null `incoming` falls back to the sent date.
                return if (incoming == true) receivedDate else sentDate
        }

        /**
         * Method to know when the class is complete, in this case are not optional values.
         */
        fun isComplete() : Boolean {
                // Delivered and read dates are optional; only these fields and the date for the
                // message's direction are required.
                if (isKeyUp == null || fingerprint == null || guid == null || messageStatus == null || incoming == null) {
                        return false
                }

                // The date checked matches the one `timestamp` returns, so a complete entity
                // always has a non-null timestamp. Parsing a legacy string here can throw.
                if (incoming == true && receivedDate == null) {
                        return false
                } else if (incoming == false && sentDate == null) {
                        return false
                }

                return true
        }
}
