/*
 * Holds one audio message as an immutable value. It carries the shared message fields plus
 * attachment status, file name and duration, and can be used both as an attachment message and as
 * CsgPlayableAudio. Its type is always AUDIO, while time in millis and the group-member check are
 * worked out through ViewGroupUtilsApi14 on each read.
 */
package com.soltavia.csg4.services.messaging.dto

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.messaging.presenters.CsgPlayableAudio
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date

data class CsgAudioMessageDTO(
    override val id: Long,
    override val timestampCreated: Date,
    override val timestampSent: Date,
    override val isIncoming: Boolean,
    override val status: DbMessageStatus,
    override val attachmentStatus: DbAttachmentStatus,
    override val isRead: Boolean,
    override val groupMemberUid: String?,
    val fileName: String?,
    val duration: Int,
    override var progress: LiveData<Long>? = null,
    override var isSelected: Boolean = false,
    override var isShowBubbleTail: Boolean = false,
    override var isSelectionEnabled: Boolean = false,
    override var isShowMemberName: Boolean = false,
    override var groupMemberData: CsgGroupMemberData? = null
) : CsgAttachmentMessage, CsgPlayableAudio {

    /**
     * Declared in the body, so it is left out of the generated equals, hashCode, toString and
     * copy.
     */
    val messageType: MessageType = MessageType.AUDIO
    /**
     * Each instance, including each copy(), gets its own empty MutableLiveData, and it never
     * affects equality.
     */
    override val selectionState: MutableLiveData<Pair<Boolean, Int>> = MutableLiveData()

    /**
     * A getter, so ViewGroupUtilsApi14.b runs with this message on every read instead of being
     * cached.
     */
    override val timeMillis: Long
        get() = ViewGroupUtilsApi14.b(this)

    override val type: MessageType
        get() = messageType

    /**
     * Delegates to ViewGroupUtilsApi14.a rather than testing groupMemberData directly.
     */
    override fun hasGroupMemberData(): Boolean = ViewGroupUtilsApi14.a(this)
}
