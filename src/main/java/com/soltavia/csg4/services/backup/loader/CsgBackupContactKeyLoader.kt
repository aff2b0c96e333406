/*
 * Reads every stored contact key and maps it into a backup key record, passing the raw KEY blob
 * through Utils.base64Encode for export. There is no join, so CONTACT_ID is taken as stored and
 * rows are not checked against DB_CONTACT.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupContactKeyDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.prireto.sc3.utils.Utils

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupContactKeyLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupContactKeyDTO>(database) {

    override fun buildQuery(): String {
        return "\n        select\n             DB_CONTACT_KEY.CORE_IDENTIFIER as CORE_IDENTIFIER,\n             DB_CONTACT_KEY.CORE_VERSION as CORE_VERSION,\n             DB_CONTACT_KEY.KEY as KEY,\n             DB_CONTACT_KEY.CONTACT_ID as CONTACT_ID\n        from DB_CONTACT_KEY\n        "
    }

    /**
     * contactId uses !!, so a row with a null CONTACT_ID throws instead of being skipped.
     */
    override fun mapRow(cursor: Cursor): CsgBackupContactKeyDTO {
        return CsgBackupContactKeyDTO(
            keyData = Utils.base64Encode(ViewGroupUtilsApi14.a(cursor, "KEY")),
            coreIdentifier = ViewGroupUtilsApi14.d(cursor, "CORE_IDENTIFIER"),
            coreVersion = ViewGroupUtilsApi14.d(cursor, "CORE_VERSION"),
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }
}
