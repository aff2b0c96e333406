/*
 * Fetches the THUMBNAIL bytes of the attachment with the given guid, for CsgAbstractLoader to run
 * through buildQuery and mapRow.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupAttachmentThumbnailLoader(database: SQLiteDatabase, private val attachmentGuid: String) :
    CsgAbstractLoader<ByteArray?>(database) {

    /**
     * For a guid of a'b the clause becomes where guid = 'a''b'.
     */
    override fun buildQuery(): String {
        // Single quotes are doubled so the guid stays inside the SQL string literal
        return "\n        select \n             DB_ATTACHMENT.THUMBNAIL as THUMBNAIL\n        from DB_ATTACHMENT\n        where guid = '${attachmentGuid.replace("'", "''")}'\n        "
    }

    /**
     * A null THUMBNAIL column gives null, and a guid that matches no row yields no rows to map.
     */
    override fun mapRow(cursor: Cursor): ByteArray? {
        return ViewGroupUtilsApi14.a(cursor, "THUMBNAIL")
    }
}
