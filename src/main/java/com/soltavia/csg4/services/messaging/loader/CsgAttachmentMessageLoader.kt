/*
 * Turns attachment rows into one of four message DTO classes, choosing the class from the
 * attachment's file name and MIME type. buildQuery and mapRow are the two hooks overridden from
 * CsgAbstractLoader. buildQuery returns SQL text over DbAttachment that selects every column
 * mapRow reads, limited to the ids given at construction. mapRow then handles one row at a time:
 * it classifies the row first, and only then reads the remaining fields into the DTO for that
 * type.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.messaging.typechecker.AttachmentTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.AudioTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.ImageTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VideoTypeChecker
import com.soltavia.csg4.modules.messaging.typechecker.VoiceNoteTypeChecker
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgGenericFileMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgImageMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgVideoMessageDTO
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * idList holds the attachment ids this loader is limited to. It is fixed at construction and is
 * read only when the query is built.
 */
class CsgAttachmentMessageLoader(database: SQLiteDatabase, private val idList: List<Long>) : CsgAbstractLoader<CsgMessage>(database) {

    /**
     * The result is one of four DTO classes, so callers must check which one they received.
     */
    override fun mapRow(cursor: Cursor): CsgMessage {
        // filename keeps its original, possibly null, value for the DTOs. Only the trimmed copy
        // further down is used for type matching.
        val filename = ViewGroupUtilsApi14.d(cursor, DbAttachment.filenameProperty)
        val filesize = ViewGroupUtilsApi14.c(cursor, DbAttachment.fileSizeProperty)
        // A null MIME type becomes an empty string, so every checker receives a non-null value.
        val mimeType = ViewGroupUtilsApi14.d(cursor, DbAttachment.mimeTypeProperty) ?: ""
        // Order matters here. A name and MIME type accepted by both ImageTypeChecker and
        // VideoTypeChecker come out as IMAGE, because the loop below stops at the first match. A
        // new list of checkers is created for every row that is mapped.
        val loadedTypes = listOf(*arrayOf<AttachmentTypeChecker>(
                ImageTypeChecker(),
                VideoTypeChecker(),
                VoiceNoteTypeChecker(),
                AudioTypeChecker()
        ))
        // A null filename is matched as an empty string, and surrounding spaces are dropped, so "
        // clip.bin " is tested as "clip.bin".
        val cleanedName = filename?.trim() ?: ""
        // The first checker that recognizes the file decides its type; otherwise it is a generic file.
        var messageType = MessageType.GENERIC_FILE
        for (typeChecker in loadedTypes) {
            if (typeChecker.matches(cleanedName, mimeType)) {
                messageType = typeChecker.messageType
                break
            }
        }
        val messageDto: CsgMessage
        // Every branch assigns messageDto exactly once, which lets it stay a val declared without
        // an initial value.
        when (messageType) {
            // VOICE_NOTE and AUDIO share one DTO, so the result does not record which of their
            // checkers matched. The !! on voiceNoteDurationProperty means an audio or voice-note
            // row with a null duration fails with a NullPointerException. The same happens in any
            // branch for a null id, timestamp or status.
            MessageType.VOICE_NOTE,
            MessageType.AUDIO -> {
                // isIncoming and isRead are compared with 1, so 0, null or any other value gives
                // false.
                messageDto = CsgAudioMessageDTO(
                        id = ViewGroupUtilsApi14.c(cursor, DbAttachment.idProperty)!!,
                        timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSortProperty)!!),
                        timestampSent = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSentProperty)!!),
                        isIncoming = (ViewGroupUtilsApi14.b(cursor, DbAttachment.incomingProperty) == 1),
                        status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.messageStatusProperty)!!),
                        attachmentStatus = DbAttachmentStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.attachmentStatusProperty)!!),
                        groupMemberUid = ViewGroupUtilsApi14.d(cursor, DbAttachment.behalfOfUidProperty),
                        fileName = filename,
                        duration = ViewGroupUtilsApi14.b(cursor, DbAttachment.voiceNoteDurationProperty)!!,
                        isRead = (ViewGroupUtilsApi14.b(cursor, DbAttachment.readProperty) == 1)
                )
            }
            MessageType.IMAGE -> {
                // Image rows carry the thumbnail but no file name or file size.
                messageDto = CsgImageMessageDTO(
                        messageId = ViewGroupUtilsApi14.c(cursor, DbAttachment.idProperty)!!,
                        timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSortProperty)!!),
                        timestampSent = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSentProperty)!!),
                        isIncoming = (ViewGroupUtilsApi14.b(cursor, DbAttachment.incomingProperty) == 1),
                        status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.messageStatusProperty)!!),
                        attachmentStatus = DbAttachmentStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.attachmentStatusProperty)!!),
                        groupMemberUid = ViewGroupUtilsApi14.d(cursor, DbAttachment.behalfOfUidProperty),
                        thumbnail = ViewGroupUtilsApi14.a(cursor, DbAttachment.thumbnailProperty),
                        isRead = (ViewGroupUtilsApi14.b(cursor, DbAttachment.readProperty) == 1)
                )
            }
            MessageType.VIDEO -> {
                // This branch fills the same fields as the image case, but this DTO names its
                // flags incoming and read rather than isIncoming and isRead.
                messageDto = CsgVideoMessageDTO(
                        id = ViewGroupUtilsApi14.c(cursor, DbAttachment.idProperty)!!,
                        timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSortProperty)!!),
                        timestampSent = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSentProperty)!!),
                        incoming = (ViewGroupUtilsApi14.b(cursor, DbAttachment.incomingProperty) == 1),
                        status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.messageStatusProperty)!!),
                        attachmentStatus = DbAttachmentStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.attachmentStatusProperty)!!),
                        groupMemberUid = ViewGroupUtilsApi14.d(cursor, DbAttachment.behalfOfUidProperty),
                        thumbnail = ViewGroupUtilsApi14.a(cursor, DbAttachment.thumbnailProperty),
                        read = (ViewGroupUtilsApi14.b(cursor, DbAttachment.readProperty) == 1)
                )
            }
            else -> {
                // Reached for GENERIC_FILE and for any other MessageType a checker reports outside
                // the four cases above. Only this DTO receives the file size, which is passed
                // through without a null check.
                messageDto = CsgGenericFileMessageDTO(
                        messageId = ViewGroupUtilsApi14.c(cursor, DbAttachment.idProperty)!!,
                        timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSortProperty)!!),
                        timestampSent = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbAttachment.timestampSentProperty)!!),
                        isIncoming = (ViewGroupUtilsApi14.b(cursor, DbAttachment.incomingProperty) == 1),
                        status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.messageStatusProperty)!!),
                        attachmentStatus = DbAttachmentStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbAttachment.attachmentStatusProperty)!!),
                        groupMemberUid = ViewGroupUtilsApi14.d(cursor, DbAttachment.behalfOfUidProperty),
                        fileName = filename,
                        fileSize = filesize,
                        isRead = (ViewGroupUtilsApi14.b(cursor, DbAttachment.readProperty) == 1)
                )
            }
        }
        return messageDto
    }

    override fun buildQuery(): String {
        // The three selectAll groups together list every column that mapRow reads. A column newly
        // read in mapRow must also be added here, or the cursor will not contain it.
        val query = TypedQuery {
            selectAll(
                    DbAttachment.idProperty,
                    DbAttachment.timestampSortProperty,
                    DbAttachment.timestampSentProperty,
                    DbAttachment.incomingProperty,
                    DbAttachment.messageStatusProperty,
                    DbAttachment.behalfOfUidProperty
            )
            selectAll(
                    DbAttachment.mimeTypeProperty,
                    DbAttachment.attachmentStatusProperty,
                    DbAttachment.voiceNoteDurationProperty,
                    DbAttachment.thumbnailProperty
            )
            selectAll(
                    DbAttachment.filenameProperty,
                    DbAttachment.fileSizeProperty,
                    DbAttachment.readProperty
            )
            // Rows come only from the DbAttachment table and are narrowed to those whose id is in
            // idList by the inList condition.
            from(DbAttachment::class)
            where(createCondition(DbAttachment.idProperty.inList(idList)))
        }
        // The loader hands back the query as SQL text produced by TypedQuery's toString.
        return query.toString()
    }
}
