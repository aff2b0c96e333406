/*
 * Holds one text chat message in either direction and exposes it through the CsgMessage interface.
 * The constructor fixes identity, timestamps, direction, delivery status, read state, sender uid
 * and content. Four UI flags and groupMemberData stay mutable so they can be set after
 * construction. Unlike the notification record, equals, hashCode and toString here include the UI
 * flags, so two copies of the same message stop being equal once one of them is selected.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

class CsgTextMessageDTO(
    override val id: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    val incoming: Boolean,
    override val status: DbMessageStatus,
    val read: Boolean,
    override val groupMemberUid: String?,
    val content: String,
    override var isSelected: Boolean = false,
    override var isShowBubbleTail: Boolean = false,
    override var isSelectionEnabled: Boolean = false,
    override var isShowMemberName: Boolean = false,
    override var groupMemberData: CsgGroupMemberData? = null
) : CsgMessage {
    val messageType = MessageType.TEXT
    // Computed by the shared CsgMessage helper
    override val timeMillis get() = ViewGroupUtilsApi14.b(this)
    /**
     * isIncoming, isRead and type only forward stored values, so no derivation happens in them.
     */
    override val isIncoming get() = incoming
    override val isRead get() = read
    override val type get() = messageType
    override fun hasGroupMemberData() = groupMemberData != null

    override fun toString(): String = StringBuilder()
        .append("CsgTextMessageDTO(id=$id")
        .append(", timestampCreated=$timestampCreated")
        .append(", timestampSent=$timestampSent")
        .append(", incoming=$incoming")
        .append(", status=$status")
        .append(", read=$read")
        .append(", groupMemberUid=$groupMemberUid")
        .append(", content=$content")
        .append(", selected=$isSelected")
        .append(", showBubbleTail=$isShowBubbleTail")
        .append(", isSelectionEnabled=$isSelectionEnabled")
        .append(", showMemberName=$isShowMemberName")
        .append(", groupMemberData=$groupMemberData")
        .append(")").toString()

    /**
     * Each field is compared in the same order that hashCode folds them, so equal instances always
     * produce equal hashes. The first differing field returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CsgTextMessageDTO) return false

        if (id != other.id) return false
        if (timestampCreated != other.timestampCreated) return false
        if (timestampSent != other.timestampSent) return false
        if (incoming != other.incoming) return false
        if (status != other.status) return false
        if (read != other.read) return false
        if (groupMemberUid != other.groupMemberUid) return false
        if (content != other.content) return false
        if (isSelected != other.isSelected) return false
        if (isShowBubbleTail != other.isShowBubbleTail) return false
        if (isSelectionEnabled != other.isSelectionEnabled) return false
        if (isShowMemberName != other.isShowMemberName) return false
        if (groupMemberData != other.groupMemberData) return false

        return true
    }

    /**
     * The hash uses a 31-multiplier fold in equals order, where each boolean adds 1 or 0 and a
     * null uid or null groupMemberData adds 0. Four steps follow isSelected, so flipping only that
     * flag shifts the result by 31^4 = 923521, with Int overflow wrapping silently.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestampCreated.hashCode()
        result = 31 * result + timestampSent.hashCode()
        result = 31 * result + (if (incoming) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + (if (read) 1 else 0)
        result = 31 * result + (groupMemberUid?.hashCode() ?: 0)
        result = 31 * result + content.hashCode()
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + (if (isShowBubbleTail) 1 else 0)
        result = 31 * result + (if (isSelectionEnabled) 1 else 0)
        result = 31 * result + (if (isShowMemberName) 1 else 0)
        result = 31 * result + (groupMemberData?.hashCode() ?: 0)
        return result
    }
}
