/*
 * Builds one sorted, optionally paged query over five tables: key exchanges, messages,
 * attachments, calls and base conversation items. buildQuery gives each branch the same three
 * aliased columns, id, type and timestamp, and filters by conversationId only when one is given.
 * It then wraps the union, sorts it by timestamp descending and appends LIMIT and OFFSET when
 * those are set. mapRow turns each row into a CsgMessageReference from id and type, so the
 * timestamp is used only for ordering.
 */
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
) : CsgAbstractLoader<CsgMessageReference>(database) {

    /**
     * Aliases shared by all five branches; UNION matches columns by position, so each branch must
     * select id, type and timestamp in this order.
     */
    private val idAlias = "id_alias"
    private val typeAlias = "type_alias"
    private val timestampAlias = "timestamp_alias"

    override fun mapRow(cursor: Cursor): CsgMessageReference {
        // The !! makes a null id or type throw NullPointerException for that row; the third
        // constructor argument is always 0 here.
        val id = ViewGroupUtilsApi14.c(cursor, idAlias)!!
        val type = ViewGroupUtilsApi14.b(cursor, typeAlias)!!
        return CsgMessageReference(id, type, 0)
    }

    override fun buildQuery(): String {
        var query = listOf(
            TypedQuery {
                select(DbKeyExchange.ID).alias(idAlias)
                select(DbKeyExchange.TYPE).alias(typeAlias)
                select(DbKeyExchange.TIMESTAMP_SORT).alias(timestampAlias)

                from(DbKeyExchange::class)

                // When conversationId is null no where clause is added, so this branch covers
                // every conversation; the same holds for the other four branches.
                conversationId?.let { id ->
                    where(createCondition(DbKeyExchange.CONVERSATION_ID.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbMessage.ID).alias(idAlias)
                select(DbMessage.TYPE).alias(typeAlias)
                select(DbMessage.TIMESTAMP_SORT).alias(timestampAlias)

                from(DbMessage::class)

                conversationId?.let { id ->
                    where(createCondition(DbMessage.CONVERSATION_ID.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbAttachment.idProperty).alias(idAlias)
                select(DbAttachment.typeProperty).alias(typeAlias)
                select(DbAttachment.timestampSortProperty).alias(timestampAlias)

                from(DbAttachment::class)

                conversationId?.let { id ->
                    where(createCondition(DbAttachment.conversationIdProperty.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbCall.ID).alias(idAlias)
                select(DbCall.TYPE).alias(typeAlias)
                select(DbCall.TIMESTAMP_SORT).alias(timestampAlias)

                from(DbCall::class)

                conversationId?.let { id ->
                    where(createCondition(DbCall.CONVERSATION_ID.equalTo(id)))
                }
            }.toString(),
            TypedQuery {
                select(DbBaseConversationItem.idProperty).alias(idAlias)
                select(DbBaseConversationItem.typeCodeProperty).alias(typeAlias)
                select(DbBaseConversationItem.timestampCreatedProperty).alias(timestampAlias)

                from(DbBaseConversationItem::class)

                conversationId?.let { id ->
                    where(createCondition(DbBaseConversationItem.conversationIdProperty.equalTo(id)))
                }
            }.toString()).joinToString(" UNION ")

        // Wrapping the union as subquery A lets ORDER BY, LIMIT and OFFSET act on the merged rows
        // of all five tables.
        query = "SELECT * FROM ($query) A "
        query += "ORDER BY $timestampAlias DESC "

        // With limit 20 and offset 40 the query ends "ORDER BY timestamp_alias DESC LIMIT 20
        // OFFSET 40 ", returning the 41st to 60th newest rows.
        limit?.also { limitUntil ->
            query += "LIMIT $limitUntil "
        }

        offset?.also { offsetStart ->
            query += "OFFSET $offsetStart "
        }

        return query
    }
}
