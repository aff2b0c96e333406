/*
 * Holds the display data for one image message in a conversation list. It combines stored fields
 * and an optional thumbnail byte array with UI state that the list can change in place, such as
 * progress, selection, bubble tail, member-name visibility and group member data. id and type come
 * from messageId and a constant, while timeMillis and hasGroupMemberData are handed to helper
 * calls that receive this object. equals and hashCode compare the thumbnail by content and walk
 * the same fields in the same order, leaving out isSelectionEnabled but including type.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.LiveData
import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

/**
 * The thumbnail array is kept by reference, so writing into it afterwards changes this object's
 * equality and hash.
 */
class CsgImageMessageDTO(
    val messageId: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    override val isIncoming: Boolean,
    override val status: DbMessageStatus,
    override val attachmentStatus: DbAttachmentStatus,
    override val isRead: Boolean,
    override val groupMemberUid: String?,
    val thumbnail: ByteArray?,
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

    override val type: MessageType = MessageType.IMAGE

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
        if (other !is CsgImageMessageDTO) {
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
        if (groupMemberUid != other.groupMemberUid) {
            return false
        }
        // contentEquals compares the bytes, so two separately loaded identical thumbnails match;
        // two nulls are equal, and null never equals an array.
        if (!thumbnail.contentEquals(other.thumbnail)) {
            return false
        }
        if (progress != other.progress) {
            return false
        }
        // isSelectionEnabled is skipped here and in hashCode, so two instances that differ only in
        // that flag are equal.
        if (!isSelected.equals(other.isSelected)) {
            return false
        }
        if (!isShowBubbleTail.equals(other.isShowBubbleTail)) {
            return false
        }
        if (!isShowMemberName.equals(other.isShowMemberName)) {
            return false
        }
        // type is always IMAGE for this class, so the final check passes whenever groupMemberData
        // matches.
        return if (groupMemberData == other.groupMemberData) {
            type == other.type
        } else false
    }

    /**
     * Gets a hash code for the instance.
     * @return The hash code value.
     */
    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        // Boolean.hashCode gives 1231 for true and 1237 for false, so an incoming message adds
        // 1231 at this step.
        result = 31 * result + isIncoming.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + attachmentStatus.hashCode()
        result = 31 * result + isRead.hashCode()
        result = 31 * result + (groupMemberUid?.hashCode() ?: 0)
        // contentHashCode keeps the hash consistent with contentEquals above; a null thumbnail
        // adds 0.
        result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
        result = 31 * result + (progress?.hashCode() ?: 0)
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + isShowBubbleTail.hashCode()
        result = 31 * result + isShowMemberName.hashCode()
        result = 31 * result + (groupMemberData?.hashCode() ?: 0)
        // type is hashed last to mirror its place at the end of equals.
        result = 31 * result + type.hashCode()
        return result
    }

    /**
     * Gets the string representation of the instance.
     * @return The string representation of the instance.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        // The thumbnail prints as its full byte list through contentToString, or as null when it
        // is absent.
        sb.append("CsgImageMessageDTO(id=")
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
            .append(", thumbnail=")
            .append(thumbnail.contentToString())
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
