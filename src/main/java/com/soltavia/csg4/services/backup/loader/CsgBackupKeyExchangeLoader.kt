/*
 * Reads key-exchange records for backup by following each one through its conversation to the
 * owning contact and turning every result row into a CsgBackupKeyExchangeDTO. buildQuery supplies
 * the SQL and mapRow converts one cursor row, so the column aliases in the query are the names
 * mapRow reads and the two must change together. Each timestamp goes out in two forms, a string
 * and a fractional V2 value.
 */
package com.soltavia.csg4.services.backup.loader

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.backup.dto.CsgBackupKeyExchangeDTO
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.prireto.sc3.storage.dao.DbKeyExchangeType

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgBackupKeyExchangeLoader(database: SQLiteDatabase) : CsgAbstractLoader<CsgBackupKeyExchangeDTO>(database) {

    override fun mapRow(cursor: Cursor): CsgBackupKeyExchangeDTO {
        // Each timestamp column is read twice: the string field divides by the integer 1000 and
        // the V2 field by 1000.0, so a whole-number value such as 1500 gives "1" and 1.5. A null
        // column leaves both fields null.
        return CsgBackupKeyExchangeDTO(
            fingerprint = ViewGroupUtilsApi14.d(cursor, "FINGERPRINT"),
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
            incoming = ViewGroupUtilsApi14.b(cursor, "INCOMING")?.let {
                // Only a stored 1 counts as incoming; 0, any other number or null all give false.
                return@let it == 1
            } ?: false,
            isKeyUp = ViewGroupUtilsApi14.b(cursor, "KEY_TYPE")?.let {
                // True only when KEY_TYPE equals the KEY_UP code; a null KEY_TYPE falls through to
                // false.
                return@let it == DbKeyExchangeType.KEY_UP.code
            } ?: false,
            contactId = ViewGroupUtilsApi14.c(cursor, "CONTACT_ID")!!
        )
    }

    /**
     * The inner joins drop key exchanges whose conversation or contact row is missing, and the
     * GUID filter drops those without a GUID. mapRow applies !! to CONTACT_ID, so a null there
     * would throw NullPointerException.
     */
    override fun buildQuery(): String {
        return """
        select
             DB_KEY_EXCHANGE.FINGERPRINT as FINGERPRINT,
             DB_KEY_EXCHANGE.KEY_TYPE as KEY_TYPE,
             DB_KEY_EXCHANGE.GUID as GUID,
             DB_KEY_EXCHANGE.MESSAGE_STATUS as MESSAGE_STATUS,
             DB_KEY_EXCHANGE.TIMESTAMP_DELIVERED as TIMESTAMP_DELIVERED,
             DB_KEY_EXCHANGE.TIMESTAMP_READ as TIMESTAMP_READ,
             DB_KEY_EXCHANGE.TIMESTAMP_RECEIVED as TIMESTAMP_RECEIVED,
             DB_KEY_EXCHANGE.TIMESTAMP_SENT as TIMESTAMP_SENT,
             DB_KEY_EXCHANGE.INCOMING as INCOMING,
             DB_CONTACT._id as CONTACT_ID
        from DB_KEY_EXCHANGE
        inner join DB_CONVERSATION on DB_KEY_EXCHANGE.CONVERSATION_ID = DB_CONVERSATION._id
        inner join DB_CONTACT on DB_CONVERSATION.CONTACT_ID = DB_CONTACT._id
        where GUID IS NOT NULL
        """
    }
}
