package com.soltavia.csg4.services.messaging.dto

import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbMessageStatus

/**
 * Represents the UI message data.
 */
interface CsgMessage : CsgConversationItem {

    /**
     * Gets the message time in milliseconds.
     */
    override val timeMillis: Long

    /**
     * Gets the message type.
     */
    val type: MessageType

    /**
     * Gets the message status.
     */
    val status: DbMessageStatus

    /**
     * Gets if the message is incoming.
     */
    val isIncoming: Boolean

    /**
     * Gets if the message is read.
     */
    val isRead: Boolean

    /**
     * Gets if the group member data is available.
     */
    val hasGroupMemberData: Boolean
        get() = groupMemberData != null

    fun hasGroupMemberData(): Boolean = hasGroupMemberData

    /**
     * Gets the group member UID.
     */
    val groupMemberUid: String?

    /**
     * Gets the group member data.
     */
    var groupMemberData: CsgGroupMemberData?

    /* Properties ================================================================================================ */

    /**
     * Gets or sets if the message is selected.
     */
    var isSelected: Boolean

    /**
     * Gets or sets if the bubble tail is visible.
     */
    var isShowBubbleTail: Boolean

    /**
     * Gets if the selection is enabled.
     */
    var isSelectionEnabled: Boolean

    /**
     * Gets if the corresponding member name is shown.
     */
    var isShowMemberName: Boolean
}
