/*
 * Holds the display data for one key exchange message: timestamps, direction, delivery status,
 * read flag, an isKeyUp flag and a fingerprint string, all fixed at construction. The
 * conversation-item UI state (group member uid and data, selection, bubble tail, member name)
 * lives in body properties that start as null or false. Those properties change only when code
 * sets them after construction. equals, hashCode and toString use only the eight constructor
 * values, so the UI state never affects equality.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

/**
 * Represents the UI key exchange message data.
 */
class CsgKeyExchangeMessageDTO(
    val messageId: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    override val isIncoming: Boolean,
    override val status: DbMessageStatus,
    override val isRead: Boolean,
    val isKeyUp: Boolean,
    val fingerprint: String
) : CsgMessage {

    override val id: Long
        get() = messageId

    /**
     * Recomputed on each read by passing this object to ViewGroupUtilsApi14.b.
     */
    override val timeMillis: Long
        get() = ViewGroupUtilsApi14.b(this)

    override val type: MessageType = MessageType.KEY_EXCHANGE

    /**
     * Restates the interface default, so this is true only after groupMemberData has been
     * assigned.
     */
    override val hasGroupMemberData: Boolean
        get() = groupMemberData != null

    /**
     * This is not a constructor parameter, so it stays null unless set later.
     */
    override var groupMemberUid: String? = null

    override var groupMemberData: CsgGroupMemberData? = null

    /**
     * These flags can be toggled freely, since equals and hashCode ignore them.
     */
    override var isSelected: Boolean = false

    override var isShowBubbleTail: Boolean = false

    override var isSelectionEnabled: Boolean = false

    override var isShowMemberName: Boolean = false

    /**
     * Determines if another object is equal to this instance.
     * @param other Another object to be compared.
     * @return True if this object equals that object.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }
        if (other !is CsgKeyExchangeMessageDTO) {
            return false
        }
        if (!messageId.equals(other.messageId)) {
            return false
        }
        if (!timestampCreated.equals(other.timestampCreated)) {
            return false
        }
        if (!timestampSent.equals(other.timestampSent)) {
            return false
        }
        if (!isIncoming.equals(other.isIncoming)) {
            return false
        }
        if (!status.equals(other.status)) {
            return false
        }
        if (!isRead.equals(other.isRead)) {
            return false
        }
        // A mismatched isKeyUp returns false before fingerprint is compared; fingerprint is
        // non-null, so == is a plain string comparison.
        return if (!isKeyUp.equals(other.isKeyUp)) {
            false
        } else fingerprint == other.fingerprint
    }


    /**
     * Gets a hash code for the instance.
     * @return The hash code value.
     */
    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        // Booleans add 1 or 0. For messageId 1 with the two Date hashes at 0 and isIncoming true,
        // the result after this step is 31*31*31 + 1 = 29792.
        result = 31 * result + (if (isIncoming) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + (if (isRead) 1 else 0)
        result = 31 * result + (if (isKeyUp) 1 else 0)
        result = 31 * result + fingerprint.hashCode()
        return result
    }

    /**
     * Gets the string representation of the instance.
     * @return The string representation of the instance.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        // Prints only the constructor values, which match what equals compares.
        sb.append("CsgKeyExchangeMessageDTO(id=")
            .append(messageId)
            .append(", timestampCreated=")
            .append(timestampCreated)
            .append(", timestampSent=")
            .append(timestampSent)
            .append(", incoming=")
            .append(isIncoming)
            .append(", status=")
            .append(status)
            .append(", read=")
            .append(isRead)
            .append(", isKeyUp=")
            .append(isKeyUp)
            .append(", fingerprint=")
            .append(fingerprint)
            .append(")")
        return sb.toString()
    }
}
