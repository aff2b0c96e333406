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

/**
 * Loads key exchange rows for the given ids and maps them to DTOs.
 */
class CsgKeyExchangeMessageLoader(database: SQLiteDatabase, val idList: List<Long>): CsgAbstractLoader<CsgKeyExchangeMessageDTO>(database) {
    /**
     * Every field except read is forced non-null and throws on a null column. A null read flag
     * counts as false.
     */
    override fun mapRow(cursor: Cursor): CsgKeyExchangeMessageDTO {
        return CsgKeyExchangeMessageDTO(
            messageId = ViewGroupUtilsApi14.c(cursor, DbKeyExchange._id.uniqueName())!!,
            timestampSort = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbKeyExchange._timestampSort.uniqueName())!!),
            timestampReceived = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbKeyExchange._timestampSent.uniqueName())!!),
            incoming = ViewGroupUtilsApi14.b(cursor, DbKeyExchange._incoming.uniqueName())!! == 1,
            messageStatus = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbKeyExchange._messageStatus.uniqueName())!!),
            isKeyUp = ViewGroupUtilsApi14.b(cursor, DbKeyExchange._keyType.uniqueName())!! == 0,
            fingerPrint = ViewGroupUtilsApi14.d(cursor, DbKeyExchange._fingerprint.uniqueName())!!,
            read = ViewGroupUtilsApi14.b(cursor, DbKeyExchange._read) == 1,
        )
    }

    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(DbKeyExchange._id, DbKeyExchange._timestampSort, DbKeyExchange._timestampSent, DbKeyExchange._incoming, DbKeyExchange._messageStatus)
            selectAll(DbKeyExchange._keyType, DbKeyExchange._fingerprint, DbKeyExchange._read)
            from(DbKeyExchange::class)
            where(createCondition(DbKeyExchange._id.inList(idList)))
        }.toString()
    }
}
