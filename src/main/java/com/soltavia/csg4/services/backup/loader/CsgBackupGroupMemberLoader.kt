/*
 * Loads every group member row and maps it into a backup member record. The group is found by
 * matching GROUP_UID to DB_CONTACT.UID, and that contact's row id is exported as GROUP_ID. The
 * inner join drops members whose group UID has no contact row.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupGroupMemberDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupGroupMemberLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupGroupMemberDTO>(database) {

    override fun buildQuery(): String {
        // No CONTACT_STATUS filter is applied here, so members are returned even for groups that
        // the groups loader leaves out.
        return "\n        select\n             DB_GROUP_MEMBER.UID as UID,\n             DB_GROUP_MEMBER.ALIAS as ALIAS,\n             DB_GROUP_MEMBER.PERMISSION as PERMISSION,\n             DB_CONTACT._ID as GROUP_ID\n        from DB_GROUP_MEMBER\n        inner join DB_CONTACT on DB_CONTACT.UID = DB_GROUP_MEMBER.GROUP_UID\n        "
    }

    override fun mapRow(cursor: Cursor): CsgBackupGroupMemberDTO {
        return CsgBackupGroupMemberDTO(
            uid = ViewGroupUtilsApi14.d(cursor, "UID"),
            alias = ViewGroupUtilsApi14.d(cursor, "ALIAS"),
            permission = ViewGroupUtilsApi14.b(cursor, "PERMISSION"),
            groupId = ViewGroupUtilsApi14.c(cursor, "GROUP_ID")!!
        )
    }
}
