/*
 * Finds the single newest item of one conversation across message, key exchange, attachment, call
 * and generic item tables. buildQuery writes one SELECT per table, joins them with UNION inside a
 * subquery, then sorts the combined rows by TIMESTAMP_SORT descending and keeps one; mapRow turns
 * that row into a CsgConversationPreviewDTO. condition and includeKeyExchange are read only while
 * the query is built.
 */
package com.soltavia.csg4.services.conversation

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.services.database.CsgAbstractLoader

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

// condition is appended after every FROM clause of the query and should be set before the query is built
class CsgConversationPreviewLoader(database: SQLiteDatabase) : CsgAbstractLoader<CsgConversationPreviewDTO>(database) {

    /**
     * Inserted verbatim right after each FROM, so it must carry its own WHERE keyword; the default
     * empty text leaves every table unfiltered. The same text runs against all five tables, so any
     * column it names must exist in each.
     */
    var condition: String = ""

    /**
     * When false, the key exchange SELECT and its UNION are left out entirely.
     */
    var includeKeyExchange: Boolean = true

    override fun mapRow(cursor: Cursor): CsgConversationPreviewDTO {
        // Columns are read by the aliases given in buildQuery, not by table column names.
        val type: Int = ViewGroupUtilsApi14.b(cursor, "TYPE")!!
        val behalfOfUid: String? = ViewGroupUtilsApi14.d(cursor, "BEHALF")
        val content: String? = ViewGroupUtilsApi14.d(cursor, "CONTENT")
        val timestampSort: Long = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SORT")!!
        // A null sent time becomes 0; only the message and attachment branches can give null here,
        // since the others copy their sort time into this column.
        val timestampSent: Long = ViewGroupUtilsApi14.c(cursor, "TIMESTAMP_SENT") ?: 0
        val incomingInt: Int = ViewGroupUtilsApi14.b(cursor, "INCOMING")!!
        // Any positive value counts as incoming; the DTO stores the inverse as outgoing.
        val incoming = incomingInt > 0
        return CsgConversationPreviewDTO(
            type = type,
            senderUid = behalfOfUid,
            content = content,
            receivedAt = timestampSort,
            sentAt = timestampSent,
            outgoing = !incoming
        )
    }

    override fun buildQuery(): String {
        val sb = StringBuilder()

        // Wrapping the union in a subquery makes the final ORDER BY and LIMIT apply to all
        // branches combined. UNION matches columns by position, not alias, so every branch must
        // list TYPE, BEHALF, CONTENT, TIMESTAMP_SORT, TIMESTAMP_SENT and INCOMING in this order.
        sb.append("SELECT DB_CONVERSATION_ITEM.* FROM (SELECT ")

        // CHAT MESSAGE
        // Type
        sb.append("DB_MESSAGE.TYPE AS ").append("TYPE").append(',')
        // Behalf/Content
        sb.append("DB_MESSAGE.BEHALF_OF_UID AS ").append("BEHALF").append(',')
        sb.append("DB_MESSAGE.CONTENT AS ").append("CONTENT").append(',')
        // Timestamp
        sb.append("DB_MESSAGE.TIMESTAMP_SORT AS ").append("TIMESTAMP_SORT").append(',')
        sb.append("DB_MESSAGE.TIMESTAMP_SENT AS ").append("TIMESTAMP_SENT").append(',')
        // Incoming (ordering is important!)
        sb.append("DB_MESSAGE.INCOMING AS ").append("INCOMING").append(' ')
        // FROM
        sb.append("FROM DB_MESSAGE ")
        // WHERE
        sb.append(condition).append(' ')

        // KEY EXCHANGE
        if (includeKeyExchange) {
            // UNION also removes fully identical rows across branches, which cannot change which
            // row sorts first.
            sb.append("UNION SELECT ")

            // Type
            sb.append("DB_KEY_EXCHANGE.TYPE AS ").append("TYPE").append(',')
            // Behalf/Content
            sb.append("NULL AS ").append("BEHALF").append(',')
            // Key exchanges have no sender or text, so NULL fills these positions and keeps the
            // column count equal to the other branches.
            sb.append("NULL AS ").append("CONTENT").append(',')
            // Timestamp
            sb.append("DB_KEY_EXCHANGE.TIMESTAMP_SORT AS ").append("TIMESTAMP_SORT").append(',')
            // The sort time doubles as the sent time here.
            sb.append("DB_KEY_EXCHANGE.TIMESTAMP_SORT AS ").append("TIMESTAMP_SENT").append(',')
            // Incoming (ordering is important!)
            sb.append("DB_KEY_EXCHANGE.INCOMING AS ").append("INCOMING").append(' ')
            // FROM
            sb.append("FROM DB_KEY_EXCHANGE ")
            // WHERE
            sb.append(condition).append(' ')
        }

        // ATTACHMENT
        sb.append("UNION ").append("SELECT ")

        // Type
        sb.append("DB_ATTACHMENT.TYPE AS ").append("TYPE").append(',')
        // Behalf/Filename
        sb.append("DB_ATTACHMENT.BEHALF_OF_UID AS ").append("BEHALF").append(',')
        // An attachment's preview content is its file name.
        sb.append("DB_ATTACHMENT.FILENAME AS ").append("CONTENT").append(',')
        // Timestamp
        sb.append("DB_ATTACHMENT.TIMESTAMP_SORT AS ").append("TIMESTAMP_SORT").append(',')
        sb.append("DB_ATTACHMENT.TIMESTAMP_SENT AS ").append("TIMESTAMP_SENT").append(',')
        // Incoming (ordering is important!)
        sb.append("DB_ATTACHMENT.INCOMING AS ").append("INCOMING").append(' ')
        // FROM
        sb.append("FROM DB_ATTACHMENT ")
        // WHERE
        sb.append(condition).append(' ')

        // CALL
        sb.append("UNION ").append("SELECT ")

        // Type
        sb.append("DB_CALL.TYPE AS ").append("TYPE").append(',')
        // Behalf/Disconnect cause
        sb.append("NULL AS ").append("BEHALF").append(',')
        // For calls, CONTENT carries the disconnect cause rather than message text.
        sb.append("DB_CALL.DISCONNECT_CAUSE AS ").append("CONTENT").append(',')
        // Timestamp
        sb.append("DB_CALL.TIMESTAMP_SORT AS ").append("TIMESTAMP_SORT").append(',')
        sb.append("DB_CALL.TIMESTAMP_SORT AS ").append("TIMESTAMP_SENT").append(',')
        // Incoming (ordering is important!)
        sb.append("DB_CALL.INCOMING AS ").append("INCOMING").append(' ')
        // FROM
        sb.append("FROM DB_CALL ")
        // WHERE
        sb.append(condition).append(' ')

        // BASE CONVERSATION ITEM
        sb.append("UNION ").append("SELECT ")

        // Type
        sb.append("DB_BASE_CONVERSATION_ITEM.TYPE_CODE AS ").append("TYPE").append(',')
        // Behalf/Sub type
        sb.append("DB_BASE_CONVERSATION_ITEM.BEHALF_OF_UID AS ").append("BEHALF").append(',')
        // Generic items put their sub type code in CONTENT.
        sb.append("DB_BASE_CONVERSATION_ITEM.SUB_TYPE_CODE AS ").append("CONTENT").append(',')
        // Timestamp
        sb.append("DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED AS ").append("TIMESTAMP_SORT").append(',')
        // The creation time serves as both sort and sent time.
        sb.append("DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED AS ").append("TIMESTAMP_SENT").append(',')
        // Incoming (ordering is important!)
        sb.append("DB_BASE_CONVERSATION_ITEM.INCOMING AS ").append("INCOMING").append(' ')
        // FROM
        sb.append("FROM DB_BASE_CONVERSATION_ITEM ")
        // WHERE
        sb.append(condition).append(' ')

        // KEEP THIS LAST
        sb.append(") DB_CONVERSATION_ITEM ")
        // Sort and limit last preview to 1
        sb.append("ORDER BY DB_CONVERSATION_ITEM.").append("TIMESTAMP_SORT").append(" DESC LIMIT 1")

        // Example: a newest message with TIMESTAMP_SORT 2000 and a call with 3000 returns only the
        // call row; a conversation with no items in any table yields no row.
        return sb.toString()
    }
}
