/*
 * Loads conversation notification items for backup, joined through their conversation to the
 * contact and mapped to CsgBackupNotificationDTO rows. Unlike the message loaders there is no GUID
 * filter, so every item with a joinable contact is returned.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupNotificationDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgBackupNotificationLoader(database: SQLiteDatabase) : CsgAbstractLoader<CsgBackupNotificationDTO>(database) {

    override fun mapRow(cursor: Cursor): CsgBackupNotificationDTO {
        // TIMESTAMP_CREATED feeds both timestampSent, as whole units after integer division by
        // 1000, and timestamp, divided by 1000.0 to keep the fraction. The id uses a plain
        // toString on a nullable value, so a null ECS_NOTIFICATION_ID becomes the text "null"
        // rather than failing.
        return CsgBackupNotificationDTO(
            actionType = ViewGroupUtilsApi14.b(cursor, "TYPE"),
            memberUid = ViewGroupUtilsApi14.d(cursor, "BEHALF_OF_UID"),
            timestampSent = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_CREATED")?.let {
                (it / 1000).toString()
            },
            timestamp = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_CREATED")?.let {
                it / 1000.0
            },
            id = ViewGroupUtilsApi14.c(cursor, "ECS_NOTIFICATION_ID").toString(),
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }

    override fun buildQuery(): String {
        return """
        select 
             DB_BASE_CONVERSATION_ITEM.SUB_TYPE_CODE as TYPE,
             DB_BASE_CONVERSATION_ITEM.BEHALF_OF_UID as BEHALF_OF_UID,
             DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED as TIMESTAMP_CREATED,
             DB_BASE_CONVERSATION_ITEM.ECS_NOTIFICATION_ID as ECS_NOTIFICATION_ID,
             DB_CONTACT._id as CONTACT_ID
        from DB_BASE_CONVERSATION_ITEM
        inner join DB_CONVERSATION on DB_BASE_CONVERSATION_ITEM.CONVERSATION_ID = DB_CONVERSATION._id
        inner join DB_CONTACT on DB_CONVERSATION.CONTACT_ID = DB_CONTACT._id
        """
    }
}
