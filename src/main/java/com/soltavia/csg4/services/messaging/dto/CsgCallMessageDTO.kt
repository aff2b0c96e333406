/*
 * Describes a call record in a conversation. It adds a disconnect cause and optional start and end
 * times to the shared message fields. Group-member fields begin as null and are assigned after
 * construction.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

data class CsgCallMessageDTO(
    override val id: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    override val isIncoming: Boolean,
    override val status: DbMessageStatus,
    override val isRead: Boolean,
    val disconnectCause: CsgDisconnectCause,
    val timestampStarted: Long?,
    val timestampEnded: Long?,
    override var isSelected: Boolean = false,
    override var isShowBubbleTail: Boolean = false,
    override var isSelectionEnabled: Boolean = false,
    override var isShowMemberName: Boolean = false
) : CsgMessage {

    val messageType: MessageType = MessageType.CALL_RECORD
    /**
     * As body properties, this field and groupMemberData stay out of equals, and copy() resets
     * both to null.
     */
    override var groupMemberUid: String? = null
    override var groupMemberData: CsgGroupMemberData? = null

    override val timeMillis: Long
        get() = ViewGroupUtilsApi14.b(this)

    override val type: MessageType
        get() = messageType

    /**
     * True only once groupMemberData has been assigned.
     */
    override fun hasGroupMemberData(): Boolean = groupMemberData != null
}
