/*
 * Loads every call row with the id of the contact that owns the call's conversation, and maps each
 * row into a backup call record. CsgAbstractLoader runs buildQuery and feeds each row to mapRow,
 * which reads columns by the aliases set in the query. The inner joins drop calls whose
 * conversation or contact is missing.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupCallDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupCallLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupCallDTO>(database) {

    override fun buildQuery(): String {
        // DISCONNECT_CAUSE is exported under the alias RESULT, which is the name mapRow reads.
        return "\n        select \n             DB_CALL.DISCONNECT_CAUSE as RESULT,\n             DB_CALL.TIMESTAMP_STARTED as TIMESTAMP_STARTED,\n             DB_CALL.TIMESTAMP_ENDED as TIMESTAMP_ENDED,\n             DB_CALL.INCOMING as INCOMING,\n             DB_CONTACT._id as CONTACT_ID\n        from DB_CALL\n        inner join DB_CONVERSATION on DB_CALL.CONVERSATION_ID = DB_CONVERSATION._id\n        inner join DB_CONTACT on DB_CONVERSATION.CONTACT_ID = DB_CONTACT._id\n        "
    }

    /**
     * A null start or end column stays null in both forms. Otherwise the V2 field keeps the
     * fraction, so 90500 gives 90.5. incoming is false for anything but 1, and a null CONTACT_ID
     * makes the !! throw.
     */
    override fun mapRow(cursor: Cursor): CsgBackupCallDTO {
        // Timestamps are stored in milliseconds and exported in seconds
        return CsgBackupCallDTO(
            result = ViewGroupUtilsApi14.b(cursor, "RESULT"),
            timestampStarted = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_STARTED")?.let { (it / 1000).toString() },
            timestampEnded = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_ENDED")?.let { (it / 1000).toString() },
            timestampStartedV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_STARTED")?.let { it.toDouble() / 1000 },
            timestampEndedV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_ENDED")?.let { it.toDouble() / 1000 },
            incoming = ViewGroupUtilsApi14.b(cursor, "INCOMING") == 1,
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }
}
