/*
 * Turns the messages whose ids are in idList into CsgTextMessageDTOs: buildQuery gives the SQL
 * text that selects eight columns, and mapRow turns one cursor row into one DTO.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Loads the text messages whose ids are in idList. A message not sent yet has no sent time and
 * shows its sort time instead.
 */
class CsgTextMessageLoader(database: SQLiteDatabase, val idList: List<Long>) : CsgAbstractLoader<CsgTextMessageDTO>(database) {

    override fun mapRow(cursor: Cursor): CsgTextMessageDTO {
        // The sort time is read first because the sent time falls back to it; the !! makes a row
        // without a sort time throw.
        val timestampCreated = CsgSqlUtils.timestampToDate(ViewGroupUtilsApi14.c(cursor, DbMessage.TIMESTAMP_SORT)!!)
        // Only the value 1 counts as incoming or read, so null or any other number gives false; a
        // null status throws, a null content becomes an empty string, and the member uid stays
        // null when absent.
        return CsgTextMessageDTO(
            id = ViewGroupUtilsApi14.c(cursor, DbMessage.ID)!!,
            timestampCreated = timestampCreated,
            timestampSent = ViewGroupUtilsApi14.c(cursor, DbMessage.TIMESTAMP_SENT)?.let { CsgSqlUtils.timestampToDate(it) } ?: timestampCreated,
            incoming = ViewGroupUtilsApi14.b(cursor, DbMessage.INCOMING) == 1,
            status = DbMessageStatus.getStatus(ViewGroupUtilsApi14.b(cursor, DbMessage.MESSAGE_STATUS)!!),
            read = ViewGroupUtilsApi14.b(cursor, DbMessage.READ) == 1,
            groupMemberUid = ViewGroupUtilsApi14.d(cursor, DbMessage.BEHALF_OF_UID),
            content = ViewGroupUtilsApi14.d(cursor, DbMessage.CONTENT) ?: ""
        )
    }

    override fun buildQuery(): String {
        return TypedQuery {
            // The columns listed are just the ones mapRow reads.
            selectAll(DbMessage.ID, DbMessage.TIMESTAMP_SORT, DbMessage.TIMESTAMP_SENT, DbMessage.INCOMING)
            selectAll(DbMessage.MESSAGE_STATUS, DbMessage.READ, DbMessage.BEHALF_OF_UID, DbMessage.CONTENT)
            from(DbMessage::class)
            where(createCondition(DbMessage.ID.inList(idList)))
        }.toString()
    }
}
