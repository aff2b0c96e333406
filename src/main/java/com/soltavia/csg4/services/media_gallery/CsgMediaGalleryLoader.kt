/*
 * Builds the SQL that lists downloaded attachments with a stored path, highest id first, either
 * for one contact or across all contacts. It also turns each result row into a CsgAttachment.
 * buildQuery supplies the query text, and mapRow converts one row at a time.
 */
package com.soltavia.csg4.services.media_gallery

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversation
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgMediaGalleryLoader(
        database: SQLiteDatabase,
        val conversationId: Long?
) : CsgAbstractLoader<CsgAttachment>(database), KoinComponent {

    /**
     * The archiver is injected lazily, so it is resolved only when no conversation id is given.
     */
    private val archiver: Archiver by inject()


    override fun buildQuery() = TypedQuery {
        selectAll(
                DbAttachment.idProperty,
                DbAttachment.incomingProperty,
                DbAttachment.keyMaterialProperty,
                DbAttachment.mimeTypeProperty,
                DbAttachment.guidProperty,
                DbAttachment.pathProperty,
                DbAttachment.filenameProperty,
                DbAttachment.attachmentStatusProperty,
                DbAttachment.thumbnailProperty
        )
        from(DbAttachment::class)
        // This is an inner join on the attachment's conversation id, so attachments with no
        // matching conversation row never appear.
        innerJoin(DbConversation::class).property = DbAttachment.conversationIdProperty
        where(createCondition(DbAttachment.attachmentStatusProperty.equalTo(DbAttachmentStatus.DOWNLOADED.code)))
        where(createCondition(DbAttachment.pathProperty.notEqualTo(null)))
        // without a conversation id, attachments of all conversations are listed
        conversationId?.let { id ->
            where(createCondition(DbConversation.ContactId.equalTo(id)))
        } ?: run {
            // Across all conversations, the archiver contact's attachments are excluded only while
            // that contact is hidden.
            if (archiver.isArchivingEnabled() && !archiver.isArchiverContactShown())
                where(createCondition(DbConversation.ContactId.notEqualTo(archiver.getArchiverContactId())))
        }
        // Results are sorted descending by id, so ids 7, 3 and 5 come back as 7, 5, 3.
        orderBy(DbAttachment.idProperty).ascending = false
    }.toString()

    override fun mapRow(cursor: Cursor): CsgAttachment {
        val attachment = CsgAttachment()
        // Id, mime type, filename and status are asserted non-null, so a row with null in any of
        // them makes mapRow throw. Key material, guid, path and thumbnail may stay null.
        attachment.id = ViewGroupUtilsApi14.c(cursor, DbAttachment.idProperty)!!
        // Only the value 1 means incoming. A 0, any other number or a null column all give false.
        attachment.incoming = ViewGroupUtilsApi14.b(cursor, DbAttachment.incomingProperty)?.let { it == 1 } ?: false
        attachment.keyMaterial = ViewGroupUtilsApi14.d(cursor, DbAttachment.keyMaterialProperty)
        attachment.mimeType = ViewGroupUtilsApi14.d(cursor, DbAttachment.mimeTypeProperty)!!
        attachment.guid = ViewGroupUtilsApi14.d(cursor, DbAttachment.guidProperty)
        attachment.path = ViewGroupUtilsApi14.d(cursor, DbAttachment.pathProperty)
        attachment.filename = ViewGroupUtilsApi14.d(cursor, DbAttachment.filenameProperty)!!
        attachment.status = ViewGroupUtilsApi14.b(cursor, DbAttachment.attachmentStatusProperty)!!
        attachment.thumbnail = ViewGroupUtilsApi14.a(cursor, DbAttachment.thumbnailProperty)
        return attachment
    }

}
