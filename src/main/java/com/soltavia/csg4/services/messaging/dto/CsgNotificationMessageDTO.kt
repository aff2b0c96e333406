/*
 * Holds one received notification message and exposes it through the CsgMessage interface, pairing
 * seven constructor values with UI flags that start false. Every instance is incoming, has status
 * RECEIVED and has type NOTIFICATION, whatever the constructor is given. equals, hashCode and
 * toString cover only the seven constructor values, so the UI flags and the fixed constants never
 * affect them.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

class CsgNotificationMessageDTO(
    override val id: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    val read: Boolean,
    override val groupMemberUid: String?,
    val notificationType: DbEcsNotificationType,
    override var groupMemberData: CsgGroupMemberData? = null
) : CsgMessage {
    /**
     * These are constants rather than constructor parameters, so a caller cannot build a
     * notification with the wrong type or direction.
     */
    val messageType = MessageType.NOTIFICATION
    val incoming = true
    override val status = DbMessageStatus.RECEIVED
    // Computed by the shared CsgMessage helper
    override val timeMillis get() = ViewGroupUtilsApi14.b(this)
    override val isIncoming get() = incoming
    override val isRead get() = read
    override val type get() = messageType
    /**
     * These display flags are left out of equals, hashCode and toString, so toggling them keeps
     * the instance's hash stable while it sits in a set or map.
     */
    override var isSelected = false
    override var isShowBubbleTail = false
    override var isSelectionEnabled = false
    override var isShowMemberName = false
    /**
     * This is true only after groupMemberData has been assigned, since that field defaults to null
     * at construction.
     */
    override fun hasGroupMemberData() = groupMemberData != null

    override fun toString(): String = StringBuilder()
        .append("CsgNotificationMessageDTO(id=$id")
        .append(", timestampCreated=$timestampCreated")
        .append(", timestampSent=$timestampSent")
        .append(", read=$read")
        .append(", groupMemberUid=$groupMemberUid")
        .append(", notificationType=$notificationType")
        .append(", groupMemberData=$groupMemberData")
        .append(")").toString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CsgNotificationMessageDTO) return false

        if (id != other.id) return false
        if (timestampCreated != other.timestampCreated) return false
        if (timestampSent != other.timestampSent) return false
        if (read != other.read) return false
        if (groupMemberUid != other.groupMemberUid) return false
        if (notificationType != other.notificationType) return false
        if (groupMemberData != other.groupMemberData) return false

        return true
    }

    /**
     * The hash folds the same fields that equals compares, multiplying by 31 at each step. read
     * adds 1 or 0, and a null uid or null groupMemberData adds 0. For example, read=true adds 1 at
     * its step, and the two later steps multiply it by 31*31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        result = 31 * result + (if (read) 1 else 0)
        result = 31 * result + (groupMemberUid?.hashCode() ?: 0)
        result = 31 * result + notificationType.hashCode()
        result = 31 * result + (groupMemberData?.hashCode() ?: 0)
        return result
    }
}
