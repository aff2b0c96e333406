package com.soltavia.csg4.services.media_gallery

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.utils.ArchiverUtils
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Loads downloaded attachments that have a path. A non-null conversationId is compared against the
 * conversation's ContactId.
 */
class CsgMediaGalleryLoader(
        database: SQLiteDatabase,
        val conversationId: Long?
) : CsgAbstractLoader(database) {

    override fun buildQuery() = TypedQuery {
        selectAll(
                DbAttachment._id,
                DbAttachment._incoming,
                DbAttachment._keyMaterial,
                DbAttachment._mimeType,
                DbAttachment._guid,
                DbAttachment._path,
                DbAttachment._filename,
                DbAttachment._attachmentStatus,
                DbAttachment._thumbnail
        )
        from(DbAttachment::class)
        // The inner join drops attachments that have no matching conversation row.
        innerJoin(DbConversation::class) on DbAttachment._conversationId
        where(
                (DbAttachment._attachmentStatus equalTo DbAttachmentStatus.DOWNLOADED.code) and (DbAttachment._path notEqualTo null)
        )
        // without a conversation id, attachments of all conversations are listed
        conversationId?.let { id ->
            where(DbConversation.ContactId equalTo id)
        } ?: run {
            // Across all conversations, the CSG contact's attachments are excluded only while that
            // contact is hidden.
            if (ArchiverUtils.isCsgContactHidden())
                where(DbConversation.ContactId notEqualTo CsgProvider.getInstance().getCsgContactId())
        }
        // Highest id first.
        orderBy(DbAttachment._id).ascending = false
    }.toString()

    override fun mapRow(cursor: Cursor): Any {
        val attachment = CsgAttachment()
        // id, mimeType, filename and status must be non-null; a null in any of them throws.
        // incoming is true only for 1, and null counts as false.
        attachment.id = ViewGroupUtilsApi14.c(cursor, DbAttachment._id.aliasName)!!
        attachment.incoming = ViewGroupUtilsApi14.b(cursor, DbAttachment._incoming.aliasName)?.let { it == 1 } ?: false
        attachment.keyMaterial = ViewGroupUtilsApi14.d(cursor, DbAttachment._keyMaterial.aliasName)
        attachment.mimeType = ViewGroupUtilsApi14.d(cursor, DbAttachment._mimeType.aliasName)!!
        attachment.guid = ViewGroupUtilsApi14.d(cursor, DbAttachment._guid.aliasName)
        attachment.path = ViewGroupUtilsApi14.d(cursor, DbAttachment._path.aliasName)
        attachment.filename = ViewGroupUtilsApi14.d(cursor, DbAttachment._filename.aliasName)!!
        attachment.status = ViewGroupUtilsApi14.b(cursor, DbAttachment._attachmentStatus.aliasName)!!
        attachment.setThumbnail(ViewGroupUtilsApi14.a(cursor, DbAttachment._thumbnail.aliasName))
        return attachment
    }

}
