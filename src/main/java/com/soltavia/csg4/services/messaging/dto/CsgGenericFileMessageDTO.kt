/*
 * Holds the display data for one generic file message in a conversation list. It pairs stored
 * fields (timestamps, direction, delivery and attachment status, read flag, file name and size)
 * with UI state that the list can change in place: progress, selection, bubble tail, member-name
 * visibility and group member data. equals, hashCode and toString all cover the same sixteen
 * constructor properties, including the mutable UI ones. So two instances match only when both
 * their stored data and their current UI state agree.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.LiveData
import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

/**
 * fileName and fileSize have no defaults, so callers must pass null when either is unknown; the
 * last six parameters default to null or false and can be reassigned later.
 */
class CsgGenericFileMessageDTO(
    val messageId: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    override val isIncoming: Boolean,
    override val status: DbMessageStatus,
    override val attachmentStatus: DbAttachmentStatus,
    override val isRead: Boolean,
    override val groupMemberUid: String?,
    val fileName: String?,
    val fileSize: Long?,
    override var progress: LiveData<Long>? = null,
    override var isSelected: Boolean = false,
    override var isSelectionEnabled: Boolean = false,
    override var isShowBubbleTail: Boolean = false,
    override var isShowMemberName: Boolean = false,
    override var groupMemberData: CsgGroupMemberData? = null
) : CsgAttachmentMessage {

    override val id: Long
        get() = messageId

    /**
     * Recomputed on each read by passing this object to ViewGroupUtilsApi14.b; no value is stored
     * here.
     */
    override val timeMillis: Long
        get() = ViewGroupUtilsApi14.b(this)

    /**
     * Every instance has this value, and equals leaves it out because the class check already
     * implies it.
     */
    override val type: MessageType = MessageType.GENERIC_FILE

    /**
     * Replaces the interface's default null check on groupMemberData with a call to
     * ViewGroupUtilsApi14.a on this object.
     */
    override val hasGroupMemberData: Boolean
        get() = ViewGroupUtilsApi14.a(this)

    /**
     * Determines if another object is equal to this instance.
     * @param other Another object to be compared.
     * @return True if this object equals that object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Other message kinds never match, even when they have the same id.
        if (other !is CsgGenericFileMessageDTO) {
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
        if (!attachmentStatus.equals(other.attachmentStatus)) {
            return false
        }
        if (!isRead.equals(other.isRead)) {
            return false
        }
        // Nullable fields use ==, so two nulls are equal and null never equals a value.
        if (groupMemberUid != other.groupMemberUid) {
            return false
        }
        if (fileName != other.fileName) {
            return false
        }
        if (fileSize != other.fileSize) {
            return false
        }
        // Uses the LiveData object's equals and never reads its current value.
        if (progress != other.progress) {
            return false
        }
        // These flags are mutable yet still take part, so toggling one changes both equality and
        // hashCode; an instance must not be changed this way while it sits in a hash-based set or
        // map.
        if (!isSelected.equals(other.isSelected)) {
            return false
        }
        if (!isSelectionEnabled.equals(other.isSelectionEnabled)) {
            return false
        }
        if (!isShowBubbleTail.equals(other.isShowBubbleTail)) {
            return false
        }
        if (!isShowMemberName.equals(other.isShowMemberName)) {
            return false
        }
        return groupMemberData == other.groupMemberData
    }

    /**
     * Gets a hash code for the instance.
     * @return The hash code value.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running total by 31 and adds the next field's hash, in the
        // order equals uses; with messageId 5 and a timestampCreated hash of 7, the result is
        // 31*5+7 = 162 after the second step.
        var result = messageId.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        // Booleans add 1 or 0 here, and a null nullable field adds 0 further down.
        result = 31 * result + (if (isIncoming) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + attachmentStatus.hashCode()
        result = 31 * result + (if (isRead) 1 else 0)
        result = 31 * result + (groupMemberUid?.hashCode() ?: 0)
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (fileSize?.hashCode() ?: 0)
        result = 31 * result + (progress?.hashCode() ?: 0)
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + (if (isSelectionEnabled) 1 else 0)
        result = 31 * result + (if (isShowBubbleTail) 1 else 0)
        result = 31 * result + (if (isShowMemberName) 1 else 0)
        result = 31 * result + (groupMemberData?.hashCode() ?: 0)
        return result
    }

    /**
     * Gets the string representation of the instance.
     * @return The string representation of the instance.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        // Some labels drop the is prefix (incoming, read, selected) and messageId prints as id;
        // Dates print through Date.toString and null fields print as null.
        sb.append("CsgGenericFileMessageDTO(id=")
            .append(messageId)
            .append(", timestampCreated=")
            .append(timestampCreated)
            .append(", timestampSent=")
            .append(timestampSent)
            .append(", incoming=")
            .append(isIncoming)
            .append(", status=")
            .append(status)
            .append(", attachmentStatus=")
            .append(attachmentStatus)
            .append(", read=")
            .append(isRead)
            .append(", groupMemberUid=")
            .append(groupMemberUid)
            .append(", fileName=")
            .append(fileName)
            .append(", fileSize=")
            .append(fileSize)
            .append(", progress=")
            .append(progress)
            .append(", selected=")
            .append(isSelected)
            .append(", isSelectionEnabled=")
            .append(isSelectionEnabled)
            .append(", showBubbleTail=")
            .append(isShowBubbleTail)
            .append(", showMemberName=")
            .append(isShowMemberName)
            .append(", groupMemberData=")
            .append(groupMemberData)
            .append(")")
        return sb.toString()
    }
}
