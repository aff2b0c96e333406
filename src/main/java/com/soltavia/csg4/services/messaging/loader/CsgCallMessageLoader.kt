/*
 * Turns call rows, picked by the ids in idList, into CsgCallMessageDTO values for the conversation
 * list that execute assembles. buildQuery selects exactly the seven columns that mapRow reads and
 * limits them with an id IN-list. mapRow then shapes each row into a DTO.
 */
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

class CsgCallMessageLoader(database: SQLiteDatabase, val idList: List<Long>): CsgAbstractLoader<CsgCallMessageDTO>(database) {
    /**
     * Created and sent times both come from the one sort timestamp, and status is always SENT. ID,
     * sort time and disconnect cause are forced non-null with !!, so a null in any of them throws.
     * A null incoming or read flag is not equal to 1, so it gives false. Start and end times stay
     * nullable.
     */
    override fun mapRow(cursor: Cursor): CsgCallMessageDTO {
        return CsgCallMessageDTO(
            id = ViewGroupUtilsApi14.c(cursor, DbCall.ID)!!,
            timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbCall.TIMESTAMP_SORT)!!),
            timestampSent = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbCall.TIMESTAMP_SORT)!!),
            isIncoming = ViewGroupUtilsApi14.b(cursor, DbCall.INCOMING) == 1,
            status = DbMessageStatus.SENT,
            isRead = ViewGroupUtilsApi14.b(cursor, DbCall.READ) == 1,
            disconnectCause = CsgDisconnectCause.findByCode(ViewGroupUtilsApi14.b(cursor, DbCall.DISCONNECT_CAUSE)!!),
            timestampStarted = ViewGroupUtilsApi14.c(cursor, DbCall.TIMESTAMP_STARTED),
            timestampEnded = ViewGroupUtilsApi14.c(cursor, DbCall.TIMESTAMP_ENDED),
        )
    }

    /**
     * The columns are split over two selectAll calls. The id filter means only the ids handed over
     * from the reference step are fetched.
     */
    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(
                DbCall.ID,
                DbCall.TIMESTAMP_SORT,
                DbCall.DISCONNECT_CAUSE,
                DbCall.INCOMING
            )
            selectAll(
                DbCall.TIMESTAMP_STARTED,
                DbCall.TIMESTAMP_ENDED,
                DbCall.READ
            )
            from(DbCall::class)
            where(createCondition(DbCall.ID.inList(idList)))
        }.toString()
    }
}
