/*
 * Holds one video message with its attachment state, an optional thumbnail and an optional
 * progress stream, exposing them through CsgAttachmentMessage. Identity, direction, status and
 * thumbnail come from the constructor, while progress, the UI flags and groupMemberData are vars
 * assigned afterwards. equals and hashCode compare the thumbnail by byte content rather than by
 * array identity. They also include most of the UI flags, so the instance's hash moves when those
 * flags change. toString prints every thumbnail byte.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.LiveData
import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

class CsgVideoMessageDTO(
    override val id: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    val incoming: Boolean,
    override val status: DbMessageStatus,
    override val attachmentStatus: DbAttachmentStatus,
    val read: Boolean,
    override val groupMemberUid: String?,
    val thumbnail: ByteArray?,
    override var progress: LiveData<Long>? = null,
    override var isSelected: Boolean = false,
    override var isShowBubbleTail: Boolean = false,
    override var isSelectionEnabled: Boolean = false,
    override var isShowMemberName: Boolean = false,
    override var groupMemberData: CsgGroupMemberData? = null
) : CsgAttachmentMessage {
    val messageType = MessageType.VIDEO
    // Computed by the shared CsgMessage helper
    override val timeMillis get() = ViewGroupUtilsApi14.b(this)
    override val isIncoming get() = incoming
    override val isRead get() = read
    override val type get() = messageType
    override fun hasGroupMemberData() = ViewGroupUtilsApi14.a(this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This requires an exact class match rather than an is check. A null other fails here too,
        // because null?.javaClass evaluates to null.
        if (javaClass != other?.javaClass) return false

        other as CsgVideoMessageDTO

        if (id != other.id) return false
        if (timestampCreated != other.timestampCreated) return false
        if (timestampSent != other.timestampSent) return false
        if (incoming != other.incoming) return false
        if (status != other.status) return false
        if (attachmentStatus != other.attachmentStatus) return false
        if (read != other.read) return false
        if (groupMemberUid != other.groupMemberUid) return false
        // The thumbnail comparison is null-safe: both null counts as equal and exactly one null as
        // unequal. Otherwise the arrays are compared byte by byte with contentEquals.
        if (thumbnail != null) {
            if (other.thumbnail == null) return false
            if (!thumbnail.contentEquals(other.thumbnail)) return false
        } else if (other.thumbnail != null) return false
        if (progress != other.progress) return false
        if (isSelected != other.isSelected) return false
        if (isShowBubbleTail != other.isShowBubbleTail) return false
        if (isShowMemberName != other.isShowMemberName) return false
        if (groupMemberData != other.groupMemberData) return false
        if (messageType != other.messageType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        // Boolean.hashCode yields 1231 for true and 1237 for false, unlike the 1 or 0 used by the
        // text and notification records. The same flag values therefore contribute different
        // numbers in this hash.
        result = 31 * result + incoming.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + attachmentStatus.hashCode()
        result = 31 * result + read.hashCode()
        result = 31 * result + (groupMemberUid?.hashCode() ?: 0)
        // contentHashCode keeps this step consistent with the contentEquals check: equal byte
        // arrays hash alike, and a null thumbnail adds 0.
        result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
        result = 31 * result + (progress?.hashCode() ?: 0)
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + isShowBubbleTail.hashCode()
        result = 31 * result + isShowMemberName.hashCode()
        result = 31 * result + (groupMemberData?.hashCode() ?: 0)
        result = 31 * result + messageType.hashCode()
        return result
    }

    /**
     * The output is built by appending one field per call, in constructor order, between the class
     * name and a closing parenthesis.
     */
    override fun toString(): String = StringBuilder()
        .append("CsgVideoMessageDTO(id=$id")
        .append(", timestampCreated=$timestampCreated")
        .append(", timestampSent=$timestampSent")
        .append(", incoming=$incoming")
        .append(", status=$status")
        .append(", attachmentStatus=$attachmentStatus")
        .append(", read=$read")
        .append(", groupMemberUid=$groupMemberUid")
        .append(", thumbnail=${thumbnail?.contentToString()}")
        .append(", progress=$progress")
        .append(", selected=$isSelected")
        .append(", showBubbleTail=$isShowBubbleTail")
        .append(", isSelectionEnabled=$isSelectionEnabled")
        .append(", showMemberName=$isShowMemberName")
        .append(", groupMemberData=$groupMemberData")
        .append(")").toString()
}
