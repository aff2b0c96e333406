/*
 * Reads every row of DB_PBX_EXTENSION, with no join or filter, and maps each to a
 * CsgBackupPbxExtensionDTO holding the alias, UID, name and extension.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupPbxExtensionDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgPbxExtensionLoader(database: SQLiteDatabase) : CsgAbstractLoader<CsgBackupPbxExtensionDTO>(database) {

    /**
     * All four fields are passed through as read, with no scaling and no contact id, unlike the
     * conversation-based loaders.
     */
    override fun mapRow(cursor: Cursor): CsgBackupPbxExtensionDTO {
        return CsgBackupPbxExtensionDTO(
            pbxAlias = ViewGroupUtilsApi14.d(cursor, "PBX_ALIAS"),
            pbxUid = ViewGroupUtilsApi14.d(cursor, "PBX_UID"),
            name = ViewGroupUtilsApi14.d(cursor, "NAME"),
            extension = ViewGroupUtilsApi14.d(cursor, "EXTENSION")
        )
    }

    /**
     * Each alias repeats its column name and is the key mapRow reads, so the two must stay in
     * step.
     */
    override fun buildQuery(): String {
        return """
        select 
             DB_PBX_EXTENSION.PBX_ALIAS as PBX_ALIAS,
             DB_PBX_EXTENSION.PBX_UID as PBX_UID,
             DB_PBX_EXTENSION.NAME as NAME,
             DB_PBX_EXTENSION.EXTENSION as EXTENSION
        from DB_PBX_EXTENSION
        """
    }
}
