package com.soltavia.csg4.services.conversation

/**
 * The latest item of a conversation, as CsgConversationPreviewCreator turns it into the preview.
 * [content] is the text, the file name, the call's disconnect code or the notification type, by
 * [type]; the times are epoch milliseconds.
 */
class CsgConversationPreviewDTO(
    val type: Int,
    val senderUid: String?,
    val content: String?,
    val receivedAt: Long,
    val sentAt: Long,
    val outgoing: Boolean
)
