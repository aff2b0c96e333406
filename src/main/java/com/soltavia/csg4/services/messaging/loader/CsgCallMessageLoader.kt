package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbMessageStatus
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Loads call rows for the given ids and maps each row to a call message DTO.
 */
class CsgCallMessageLoader(database: SQLiteDatabase, val idList: List<Long>): CsgAbstractLoader<CsgCallMessageDTO>(database) {
    /**
     * Id, sort timestamp and disconnect cause are forced non-null, so a row missing any of them
     * throws. Start and end times may stay null. A null incoming or read flag counts as false.
     */
    override fun mapRow(cursor: Cursor): CsgCallMessageDTO {
        return CsgCallMessageDTO(
            messageId = ViewGroupUtilsApi14.c(cursor, DbCall._id.uniqueName())!!,
            timestampSort = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbCall._timestampSort.uniqueName())!!),
            timestampReceived = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbCall._timestampSort.uniqueName())!!),
            incoming = ViewGroupUtilsApi14.b(cursor, DbCall._incoming.uniqueName()) == 1,
            messageStatus = DbMessageStatus.SENT,
            read = ViewGroupUtilsApi14.b(cursor, DbCall._read) == 1,
            disconnectCause = CsgDisconnectCause.findByCode(ViewGroupUtilsApi14.b(cursor, DbCall._disconnectCause.uniqueName())!!),
            callTimeStartedMs = ViewGroupUtilsApi14.c(cursor, DbCall._timestampStarted.uniqueName()),
            callTimeEndedMs = ViewGroupUtilsApi14.c(cursor, DbCall._timestampEnded.uniqueName()),
        )
    }

    /**
     * Every column read in mapRow must be selected in one of these two selects.
     */
    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(
                DbCall._id,
                DbCall._timestampSort,
                DbCall._disconnectCause,
                DbCall._incoming
            )
            selectAll(
                DbCall._timestampStarted,
                DbCall._timestampEnded,
                DbCall._read
            )
            // Only ids in idList are fetched, so the result holds at most one row per id.
            from(DbCall::class)
            where(createCondition(DbCall._id.inList(idList)))
        }.toString()
    }
}
