/*
 * Loads key exchange records for the ids in idList and turns each into a CsgKeyExchangeMessageDTO
 * for the conversation view that execute assembles. buildQuery selects the eight columns that
 * mapRow reads and filters them by id. Unlike calls, the status comes from the stored message
 * status code rather than a fixed value.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessageStatus
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgKeyExchangeMessageLoader(database: SQLiteDatabase, val idList: List<Long>): CsgAbstractLoader<CsgKeyExchangeMessageDTO>(database) {
    /**
     * Every field except read and the sent time is forced non-null and throws on a null column. A
     * null read flag counts as false; a key request not yet sent has its sort time as sent time.
     */
    override fun mapRow(cursor: Cursor): CsgKeyExchangeMessageDTO {
        // The created time is computed first so it can also serve as the sent-time fallback.
        // Further down, isKeyUp is true only when the key type code is 0.
        val timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbKeyExchange.TIMESTAMP_SORT)!!)
        return CsgKeyExchangeMessageDTO(
            messageId = ViewGroupUtilsApi14.c(cursor, DbKeyExchange.ID)!!,
            timestampCreated = timestampCreated,
            timestampSent = ViewGroupUtilsApi14.c(cursor, DbKeyExchange.TIMESTAMP_SENT)?.let { CsgSqlUtils.timestampToDate(it) } ?: timestampCreated,
            isIncoming = ViewGroupUtilsApi14.b(cursor, DbKeyExchange.INCOMING)!! == 1,
            status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbKeyExchange.MESSAGE_STATUS)!!),
            isKeyUp = ViewGroupUtilsApi14.b(cursor, DbKeyExchange.KEY_TYPE)!! == 0,
            fingerprint = ViewGroupUtilsApi14.d(cursor, DbKeyExchange.FINGERPRINT)!!,
            isRead = ViewGroupUtilsApi14.b(cursor, DbKeyExchange.READ) == 1,
        )
    }

    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(DbKeyExchange.ID, DbKeyExchange.TIMESTAMP_SORT, DbKeyExchange.TIMESTAMP_SENT, DbKeyExchange.INCOMING, DbKeyExchange.MESSAGE_STATUS)
            selectAll(DbKeyExchange.KEY_TYPE, DbKeyExchange.FINGERPRINT, DbKeyExchange.READ)
            // Only the ids from the reference step are fetched. A requested id with no row simply
            // yields no DTO, and execute then throws when it cannot find that message.
            from(DbKeyExchange::class)
            where(createCondition(DbKeyExchange.ID.inList(idList)))
        }.toString()
    }
}
