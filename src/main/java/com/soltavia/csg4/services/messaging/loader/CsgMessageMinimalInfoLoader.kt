/*
 * Reads the read state of every item in one conversation, newest first. buildQuery unions four
 * selects over messages, attachments, calls and base conversation items, each filtered by
 * conversationId and reduced to a timestamp and a read value under shared aliases. The union is
 * wrapped and sorted by that timestamp descending. mapRow builds each CsgMessageMinimalInfo from
 * the read column alone, so the timestamp only drives ordering.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbBaseConversationItem
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbMessage
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

internal class CsgMessageMinimalInfoLoader(
    database: SQLiteDatabase,
    private val conversationId: Long
) : CsgAbstractLoader<CsgMessageMinimalInfo>(database) {

    /**
     * Shared column name for every branch's read value, which mapRow also looks the column up by.
     */
    private val unreadAlias = "unread_alias"
    private val timestampAlias = "timestamp_alias"

    override fun mapRow(cursor: Cursor): CsgMessageMinimalInfo {
        val read = ViewGroupUtilsApi14.b(cursor, unreadAlias)
        // Only a value equal to 1 gives read = true; any other value gives false.
        return CsgMessageMinimalInfo(read == 1)
    }

    override fun buildQuery(): String {
        return buildString {
            // Wrapping the union as subquery A lets ORDER BY sort the merged rows of all four
            // tables by the shared alias.
            append("SELECT * FROM (")
            // UNION pairs columns by position, not alias, so each branch must select timestamp
            // then read in this order; UNION also merges rows identical in both columns.
            append(listOf(
                TypedQuery {
                    select(DbMessage.TIMESTAMP_SORT).alias(timestampAlias)
                    select(DbMessage.READ).alias(unreadAlias)
                    from(DbMessage::class)
                    where(createCondition(DbMessage.CONVERSATION_ID.equalTo(conversationId)))
                }.toString(),
                TypedQuery {
                    select(DbAttachment.timestampSortProperty).alias(timestampAlias)
                    select(DbAttachment.readProperty).alias(unreadAlias)
                    from(DbAttachment::class)
                    where(createCondition(DbAttachment.conversationIdProperty.equalTo(conversationId)))
                }.toString(),
                TypedQuery {
                    select(DbCall.TIMESTAMP_SORT).alias(timestampAlias)
                    select(DbCall.READ).alias(unreadAlias)
                    from(DbCall::class)
                    where(createCondition(DbCall.CONVERSATION_ID.equalTo(conversationId)))
                }.toString(),
                TypedQuery {
                    // This branch supplies the creation timestamp as its sort key.
                    select(DbBaseConversationItem.timestampCreatedProperty).alias(timestampAlias)
                    select(DbBaseConversationItem.readProperty).alias(unreadAlias)
                    from(DbBaseConversationItem::class)
                    where(createCondition(DbBaseConversationItem.conversationIdProperty.equalTo(conversationId)))
                }.toString())
                .joinToString(" UNION ")
            ).append(") A ")
            append("ORDER BY $timestampAlias DESC ")
        }
    }
}
