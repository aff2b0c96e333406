/*
 * Collects chat messages for backup, following each message's conversation to its contact and
 * mapping every row to a CsgBackupMessageDTO. The SQL from buildQuery names its columns with
 * aliases that mapRow reads back, so a renamed alias must be renamed in both places. Besides
 * status and timestamps, each DTO carries the message content, the BEHALF_OF_UID value as
 * originUid and the contact id.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupMessageDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgBackupMessageLoader(database: SQLiteDatabase) : CsgAbstractLoader<CsgBackupMessageDTO>(database) {

    override fun mapRow(cursor: Cursor): CsgBackupMessageDTO {
        // Timestamps are scaled twice: integer division by 1000 for the string fields and division
        // by 1000.0 for the V2 fields, so 2750 would become "2" and 2.75, while null columns stay
        // null.
        return CsgBackupMessageDTO(
            guid = ViewGroupUtilsApi14.d(cursor, "GUID"),
            messageStatus = ViewGroupUtilsApi14.b(cursor, "MESSAGE_STATUS"),
            timestampDelivered = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_DELIVERED")?.let {
                (it / 1000).toString()
            },
            timestampRead = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_READ")?.let {
                (it / 1000).toString()
            },
            timestampReceived = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_RECEIVED")?.let {
                (it / 1000).toString()
            },
            timestampSent = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SENT")?.let {
                (it / 1000).toString()
            },
            timestampDeliveredV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_DELIVERED")?.let {
                it / 1000.0
            },
            timestampReadV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_READ")?.let {
                it / 1000.0
            },
            timestampReceivedV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_RECEIVED")?.let {
                it / 1000.0
            },
            timestampSentV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SENT")?.let {
                it / 1000.0
            },
            originUid = ViewGroupUtilsApi14.d(cursor, "BEHALF_OF_UID"),
            incoming = ViewGroupUtilsApi14.b(cursor, "INCOMING")?.let {
                // A null INCOMING maps to false through the elvis operator, and only the value 1
                // maps to true.
                return@let it == 1
            } ?: false,
            content = ViewGroupUtilsApi14.d(cursor, "CONTENT"),
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }

    /**
     * Messages without a GUID, or whose conversation or contact cannot be joined, are left out.
     * CONTACT_ID comes from the joined contact, which mapRow dereferences with !!, so a null would
     * throw NullPointerException.
     */
    override fun buildQuery(): String {
        return """
        select 
             DB_MESSAGE.GUID as GUID,
             DB_MESSAGE.MESSAGE_STATUS as MESSAGE_STATUS,
             DB_MESSAGE.TIMESTAMP_DELIVERED as TIMESTAMP_DELIVERED,
             DB_MESSAGE.TIMESTAMP_READ as TIMESTAMP_READ,
             DB_MESSAGE.TIMESTAMP_RECEIVED as TIMESTAMP_RECEIVED,
             DB_MESSAGE.TIMESTAMP_SENT as TIMESTAMP_SENT,
             DB_MESSAGE.BEHALF_OF_UID as BEHALF_OF_UID,
             DB_MESSAGE.INCOMING as INCOMING,
             DB_MESSAGE.CONTENT as CONTENT,
             DB_CONTACT._id as CONTACT_ID
        from DB_MESSAGE
        inner join DB_CONVERSATION on DB_MESSAGE.CONVERSATION_ID = DB_CONVERSATION._id
        inner join DB_CONTACT on DB_CONVERSATION.CONTACT_ID = DB_CONTACT._id
        where GUID IS NOT NULL
        """
    }
}
