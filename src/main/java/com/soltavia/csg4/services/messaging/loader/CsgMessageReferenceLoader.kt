package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.message.CsgMessageReference
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbBaseConversationItem
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

/**
 * Loader to retrieve message references, optionally of one conversation, newest first.
 */
internal class CsgMessageReferenceLoader(
    database: SQLiteDatabase,
    private val conversationId: Long?,
    private val offset: Int?,
    private val limit: Int?
) : CsgAbstractLoader(database) {

    /**
     * Shared by every UNION branch so the outer query and mapRow address columns by these names.
     */
    private val idAlias = "id_alias"
    private val typeAlias = "type_alias"
    private val timestampAlias = "timestamp_alias"

    override fun mapRow(cursor: Cursor): CsgMessageReference {
        val id = ViewGroupUtilsApi14.c(cursor, idAlias)!!
        val type = ViewGroupUtilsApi14.b(cursor, typeAlias)!!
        // The third argument is always 0 here; only id and type come from the row.
        return CsgMessageReference(id, type, 0)
    }

    override fun buildQuery(): String {
        // Five item tables are merged. Every branch must list id, type and timestamp in this same
        // order, since UNION matches columns by position. When conversationId is null no branch
        // gets a WHERE clause, so items of all conversations are returned.
        var query = listOf(
            TypedQuery {
                select(DbKeyExchange.ID).setExtraSelect(idAlias)
                select(DbKeyExchange.TYPE).setExtraSelect(typeAlias)
                select(DbKeyExchange.TIMESTAMP_SORT).setExtraSelect(timestampAlias)

                from(DbKeyExchange::class)

                conversationId?.let { id ->
                    where(createCondition(DbKeyExchange.CONVERSATION_ID.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbMessage.ID).setExtraSelect(idAlias)
                select(DbMessage.TYPE).setExtraSelect(typeAlias)
                select(DbMessage.TIMESTAMP_SORT).setExtraSelect(timestampAlias)

                from(DbMessage::class)

                conversationId?.let { id ->
                    where(createCondition(DbMessage.CONVERSATION_ID.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbAttachment.idProperty).setExtraSelect(idAlias)
                select(DbAttachment.typeProperty).setExtraSelect(typeAlias)
                select(DbAttachment.timestampSortProperty).setExtraSelect(timestampAlias)

                from(DbAttachment::class)

                conversationId?.let { id ->
                    where(createCondition(DbAttachment.conversationIdProperty.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbCall.idProperty).setExtraSelect(idAlias)
                select(DbCall.typeProperty).setExtraSelect(typeAlias)
                select(DbCall.timestampSortProperty).setExtraSelect(timestampAlias)

                from(DbCall::class)

                conversationId?.let { id ->
                    where(createCondition(DbCall.conversationIdProperty.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbBaseConversationItem.idProperty).setExtraSelect(idAlias)
                // Base items supply their type code and creation time in the type and timestamp
                // positions.
                select(DbBaseConversationItem.typeCodeProperty).setExtraSelect(typeAlias)
                select(DbBaseConversationItem.timestampCreatedProperty).setExtraSelect(timestampAlias)

                from(DbBaseConversationItem::class)

                conversationId?.let { id ->
                    where(createCondition(DbBaseConversationItem.conversationIdProperty.equalTo(id)))
                }
            }.toString()).joinToString(" UNION ")

        // The subquery makes ORDER BY, LIMIT and OFFSET apply to the merged rows instead of only
        // the last branch.
        query = "SELECT * FROM ($query) A "
        query += "ORDER BY $timestampAlias DESC "

        // LIMIT is appended before OFFSET, as SQLite expects. For example, limit 20 and offset 40
        // return rows 41 to 60 of the newest-first list.
        limit?.also { limitUntil ->
            query += "LIMIT $limitUntil "
        }

        offset?.also { offsetStart ->
            query += "OFFSET $offsetStart "
        }

        return query
    }
}
