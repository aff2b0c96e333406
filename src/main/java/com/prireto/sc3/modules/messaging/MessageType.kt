/*
 * Classifies conversation items into message kinds: stored item type codes map directly to a kind,
 * and attachments are further sorted by file path and MIME type through a fixed sequence of
 * checkers, falling back to a generic file.
 */
package com.prireto.sc3.modules.messaging

import com.soltavia.csg4.modules.messaging.typechecker.AttachmentTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.AudioTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.ImageTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VideoTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VoiceNoteTypeChecker
import com.prireto.sc3.storage.dao.DbConversationItemType

enum class MessageType
{
    TEXT,
    VOICE_NOTE,
    IMAGE,
    VIDEO,
    GENERIC_FILE,
    KEY_EXCHANGE,
    CALL_RECORD,
    NOTIFICATION,
    AUDIO;

    // True for the five file-bearing kinds; TEXT, KEY_EXCHANGE, CALL_RECORD and NOTIFICATION are
    // not attachments.
    val isAttachment: Boolean
        get() = this == GENERIC_FILE || this == IMAGE || this == VIDEO || this == AUDIO || this == VOICE_NOTE

    companion object {

        @JvmStatic
        fun getAttachmentType(filePath: String?, mimeType: String): MessageType
        {
            val checkers : List<AttachmentTypeChecker> = listOf<AttachmentTypeChecker>(
                ImageTypeChecker(),
                VideoTypeChecker(),
                VoiceNoteTypeChecker(),
                AudioTypeChecker())

            val filePathSafe = filePath?.trim() ?: ""

            // The first checker that matches wins, so order matters: a file accepted by both the
            // voice note and audio checkers is reported as VOICE_NOTE.
            for (checker in checkers)
            {
                if(checker.matches(filePathSafe, mimeType))
                {
                    return checker.messageType
                }
            }

            return GENERIC_FILE
        }

        @JvmStatic
        fun getMessageType(msgType: Int, filePath: String?, mimeType: String?): MessageType?
        {
            // Only the five item types listed map to a kind; any other type yields null.
            return when (DbConversationItemType.getType(msgType))
            {
                DbConversationItemType.KEY_EXCHANGE -> KEY_EXCHANGE
                DbConversationItemType.MESSAGE -> TEXT
                DbConversationItemType.CALL -> CALL_RECORD
                DbConversationItemType.ATTACHMENT -> getAttachmentType(filePath, mimeType!!)
                DbConversationItemType.ECS_NOTIFICATION -> NOTIFICATION
                else -> null
            }
        }
    }
}
