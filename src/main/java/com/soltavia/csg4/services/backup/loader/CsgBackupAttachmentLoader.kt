/*
 * Reads every attachment row that has a GUID, together with the id of the contact that owns its
 * conversation, and turns each row into a backup attachment record. CsgAbstractLoader takes the
 * SQL from buildQuery and hands each result row to mapRow. mapRow looks columns up by the aliases
 * set in the query, so renaming an alias on one side means renaming it on the other. The two inner
 * joins drop attachments whose conversation or contact row does not exist.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupAttachmentDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgBackupAttachmentLoader(database: SQLiteDatabase) :
    CsgAbstractLoader<CsgBackupAttachmentDTO>(database) {

    override fun buildQuery(): String {
        return "\n        select \n             DB_ATTACHMENT.MIME_TYPE as MIME_TYPE,\n             DB_ATTACHMENT.AUTH_TOKEN as AUTH_TOKEN,\n             DB_ATTACHMENT.FILENAME as FILENAME,\n             DB_ATTACHMENT.FILE_SIZE as FILE_SIZE,\n             DB_ATTACHMENT.KEY_MATERIAL as KEY_MATERIAL,\n             DB_ATTACHMENT.URI as URI,\n             DB_ATTACHMENT.GUID as GUID,\n             DB_ATTACHMENT.MESSAGE_STATUS as MESSAGE_STATUS,\n             DB_ATTACHMENT.TIMESTAMP_DELIVERED as TIMESTAMP_DELIVERED,\n             DB_ATTACHMENT.TIMESTAMP_READ as TIMESTAMP_READ,\n             DB_ATTACHMENT.TIMESTAMP_RECEIVED as TIMESTAMP_RECEIVED,\n             DB_ATTACHMENT.TIMESTAMP_SENT as TIMESTAMP_SENT,\n             DB_ATTACHMENT.BEHALF_OF_UID as BEHALF_OF_UID,\n             DB_ATTACHMENT.INCOMING as INCOMING,\n             DB_CONTACT._id as CONTACT_ID\n        from DB_ATTACHMENT\n        inner join DB_CONVERSATION on DB_ATTACHMENT.CONVERSATION_ID = DB_CONVERSATION._id\n        inner join DB_CONTACT on DB_CONVERSATION.CONTACT_ID = DB_CONTACT._id\n        where GUID IS NOT NULL\n        "
    }

    /**
     * Each timestamp is read twice. The string field divides the stored value by 1000 before
     * converting it. The V2 field converts to Double first and so keeps the milliseconds: 12345
     * becomes 12.345. A null column gives null in both fields. incoming is true only for the value
     * 1, so null or any other number yields false. contactId uses !!, which throws if the
     * CONTACT_ID value comes back null.
     */
    override fun mapRow(cursor: Cursor): CsgBackupAttachmentDTO {
        // Timestamps are stored in milliseconds and exported in seconds
        return CsgBackupAttachmentDTO(
            attachmentType = ViewGroupUtilsApi14.d(cursor, "MIME_TYPE"),
            authToken = ViewGroupUtilsApi14.d(cursor, "AUTH_TOKEN"),
            fileName = ViewGroupUtilsApi14.d(cursor, "FILENAME"),
            fileSize = ViewGroupUtilsApi14.c(cursor, "FILE_SIZE"),
            keyMaterial = ViewGroupUtilsApi14.d(cursor, "KEY_MATERIAL"),
            remoteUri = ViewGroupUtilsApi14.d(cursor, "URI"),
            guid = ViewGroupUtilsApi14.d(cursor, "GUID"),
            messageStatus = ViewGroupUtilsApi14.b(cursor, "MESSAGE_STATUS"),
            timestampDelivered = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_DELIVERED")?.let { (it / 1000).toString() },
            timestampRead = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_READ")?.let { (it / 1000).toString() },
            timestampReceived = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_RECEIVED")?.let { (it / 1000).toString() },
            timestampSent = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SENT")?.let { (it / 1000).toString() },
            timestampDeliveredV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_DELIVERED")?.let { it.toDouble() / 1000 },
            timestampReadV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_READ")?.let { it.toDouble() / 1000 },
            timestampReceivedV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_RECEIVED")?.let { it.toDouble() / 1000 },
            timestampSentV2 = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SENT")?.let { it.toDouble() / 1000 },
            originUid = ViewGroupUtilsApi14.d(cursor, "BEHALF_OF_UID"),
            incoming = ViewGroupUtilsApi14.b(cursor, "INCOMING") == 1,
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }
}
