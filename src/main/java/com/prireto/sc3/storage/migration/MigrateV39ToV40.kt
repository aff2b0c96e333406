/*
 * Adds PREVIEW_TEXT and PREVIEW_TIMESTAMP columns to DB_CONVERSATION and fills them from each
 * conversation's newest item. migrate first inspects the table's columns and stops if PREVIEW_TEXT
 * already exists; otherwise it alters the table and walks every conversation id. For each id,
 * updateConversationPreview unions messages, attachments, calls, base items and, while ascending
 * is set, key exchanges into one six-column shape. It keeps the row with the highest
 * TIMESTAMP_SORT, and getPreviewText turns that row into display text from the app's string
 * resources.
 */
package com.prireto.sc3.storage.migration

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.dao.DbConversationItemType
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Locale

class MigrateV39ToV40 : Migration {

    override fun migrate(database: SQLiteDatabase) {
        // Verify that the previously created operations for updating the 'DB_CONVERSATION' table
        // were not already executed.
        val cursor = database.rawQuery("PRAGMA table_info(DB_CONVERSATION)", null)
        var alreadyExecuted = false
        cursor.use {
            it.moveToFirst()
            while (it.moveToNext()) {
                if (it.getString(1) == "PREVIEW_TEXT") {
                    alreadyExecuted = true
                    break
                }
            }
        }
        // Stopping here keeps a rerun from failing on duplicate ADD COLUMN statements and leaves
        // existing previews untouched.
        if (alreadyExecuted) {
            return
        }

        // Existing rows get null in both new columns until the loop below fills them.
        database.execSQL(
            "ALTER TABLE DB_CONVERSATION ADD COLUMN " +
                    "PREVIEW_TEXT TEXT"
        )
        database.execSQL(
            "ALTER TABLE DB_CONVERSATION ADD COLUMN " +
                    "PREVIEW_TIMESTAMP INTEGER"
        )

        // Each conversation costs one union query plus at most one UPDATE, and the updates run
        // while this cursor is still open.
        val conversationCursor = database.rawQuery("SELECT _id FROM DB_CONVERSATION", null)
        conversationCursor.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                updateConversationPreview(id, database)
            }
        }
    }

    /**
     * The id is written straight into a WHERE clause that is appended to every sub-select, so each
     * unioned table is filtered by its own CONVERSATION_ID column. Being a Long, the id can only
     * contribute digits and a minus sign.
     */
    fun updateConversationPreview(conversationId: Long, database: SQLiteDatabase) {
        val previewQueryBuilder = CsgConversationPreviewQueryBuilder()
        previewQueryBuilder.apply {
            selection = "WHERE CONVERSATION_ID = $conversationId"
            // Includes key exchanges in the union below.
            ascending = true
        }
        val selection = previewQueryBuilder.selection
        // Key exchanges have no sender or content, so they supply NULL for both, and
        // TIMESTAMP_SORT doubles as TIMESTAMP_SENT to keep every branch at six columns in the same
        // order. With ascending false this branch is empty and only four tables are unioned.
        val keyExchangeQuery = if (previewQueryBuilder.ascending) {
            "UNION SELECT " +
                    "DB_KEY_EXCHANGE.TYPE AS TYPE," +
                    "NULL AS BEHALF," +
                    "NULL AS CONTENT," +
                    "DB_KEY_EXCHANGE.TIMESTAMP_SORT AS TIMESTAMP_SORT," +
                    "DB_KEY_EXCHANGE.TIMESTAMP_SORT AS TIMESTAMP_SENT," +
                    "DB_KEY_EXCHANGE.INCOMING AS INCOMING " +
                    "FROM DB_KEY_EXCHANGE $selection "
        } else {
            ""
        }
        // Latest item of the conversation over messages, key exchanges, attachments, calls and base items.
        val query = "SELECT DB_CONVERSATION_ITEM.* FROM (SELECT " +
                "DB_MESSAGE.TYPE AS TYPE," +
                "DB_MESSAGE.BEHALF_OF_UID AS BEHALF," +
                "DB_MESSAGE.CONTENT AS CONTENT," +
                "DB_MESSAGE.TIMESTAMP_SORT AS TIMESTAMP_SORT," +
                "DB_MESSAGE.TIMESTAMP_SENT AS TIMESTAMP_SENT," +
                "DB_MESSAGE.INCOMING AS INCOMING " +
                "FROM DB_MESSAGE $selection " +
                keyExchangeQuery +
                "UNION SELECT " +
                "DB_ATTACHMENT.TYPE AS TYPE," +
                "DB_ATTACHMENT.BEHALF_OF_UID AS BEHALF," +
                "DB_ATTACHMENT.FILENAME AS CONTENT," +
                "DB_ATTACHMENT.TIMESTAMP_SORT AS TIMESTAMP_SORT," +
                "DB_ATTACHMENT.TIMESTAMP_SENT AS TIMESTAMP_SENT," +
                "DB_ATTACHMENT.INCOMING AS INCOMING " +
                "FROM DB_ATTACHMENT $selection " +
                "UNION SELECT " +
                "DB_CALL.TYPE AS TYPE," +
                "NULL AS BEHALF," +
                "DB_CALL.DISCONNECT_CAUSE AS CONTENT," +
                "DB_CALL.TIMESTAMP_SORT AS TIMESTAMP_SORT," +
                "DB_CALL.TIMESTAMP_SORT AS TIMESTAMP_SENT," +
                "DB_CALL.INCOMING AS INCOMING " +
                "FROM DB_CALL $selection " +
                "UNION SELECT " +
                "DB_BASE_CONVERSATION_ITEM.TYPE_CODE AS TYPE," +
                "DB_BASE_CONVERSATION_ITEM.BEHALF_OF_UID AS BEHALF," +
                "DB_BASE_CONVERSATION_ITEM.SUB_TYPE_CODE AS CONTENT," +
                "DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED AS TIMESTAMP_SORT," +
                "DB_BASE_CONVERSATION_ITEM.TIMESTAMP_CREATED AS TIMESTAMP_SENT," +
                "DB_BASE_CONVERSATION_ITEM.INCOMING AS INCOMING " +
                "FROM DB_BASE_CONVERSATION_ITEM $selection " +
                ") DB_CONVERSATION_ITEM " +
                "ORDER BY DB_CONVERSATION_ITEM.TIMESTAMP_SORT DESC LIMIT 1"
        // UNION drops identical rows, then ORDER BY TIMESTAMP_SORT DESC LIMIT 1 keeps the newest.
        // For example, a message at 1000 and a call at 1200 yield the call row, whose CONTENT is
        // its disconnect cause. Base items use TIMESTAMP_CREATED as their sort time.
        val cursor = database.rawQuery(query, null)
        cursor.use {
            // A conversation with no items in any table gets no update, so its preview columns
            // stay null.
            if (it != null && it.moveToNext()) {
                val previewText = getPreviewText(it)

                // PREVIEW_TIMESTAMP takes the sort time of the chosen row, not its sent time.
                database.execSQL(
                    "UPDATE DB_CONVERSATION SET " +
                            "PREVIEW_TEXT = ?, " +
                            "PREVIEW_TIMESTAMP = ? " +
                            "WHERE _id = ?",
                    arrayOf(
                        previewText,
                        it.getLong(it.getColumnIndex("TIMESTAMP_SORT")),
                        conversationId
                    )
                )
            }
        }
    }

    fun getPreviewText(cursor: Cursor): String {
        // If getType returns null for the stored code, !! throws and the whole migration aborts.
        val type = DbConversationItemType.getType(cursor.getInt(cursor.getColumnIndex("TYPE")))!!
        // run makes the application context the receiver, so getString below resolves the app's
        // string resources.
        return MainApplication.appContext.run {
            when (type) {
                DbConversationItemType.MESSAGE -> {
                    val content = cursor.getColumnIndex(CsgConversationPreviewQueryBuilder.contentColumn())
                    cursor.getString(content)
                }
                DbConversationItemType.ATTACHMENT -> {
                    val columnContent = cursor.getColumnIndex(CsgConversationPreviewQueryBuilder.contentColumn())
                    val filename = cursor.getString(columnContent)
                    when {
                        // Example: " Rec_VN.M4A " trims and lowercases to "rec_vn.m4a", which ends
                        // with "_vn.m4a" and shows as a voice note, while "photo.jpg" shows as an
                        // attachment. Locale.US keeps the lowercasing independent of the device
                        // language.
                        filename.trim().lowercase(Locale.US).endsWith("_vn.m4a") -> getString(
                            R.string.voice_note
                        )
                        else -> getString(R.string.attachment)
                    }
                }
                // Key exchanges and ECS notifications show fixed text and ignore the row's
                // content.
                DbConversationItemType.KEY_EXCHANGE -> getString(R.string.keys_exchanged)
                DbConversationItemType.ECS_NOTIFICATION -> getString(R.string.group_notification)
                DbConversationItemType.CALL -> {
                    val columnContent = cursor.getColumnIndex(CsgConversationPreviewQueryBuilder.contentColumn())
                    // The disconnect cause arrives as text through the union and is parsed back to
                    // an Int. Text that is not a number throws NumberFormatException.
                    val content = cursor.getString(columnContent).toInt()
                    // This return leaves getPreviewText directly from inside run, and UNKNOWN and
                    // ERROR share the call_error text.
                    return when (CsgDisconnectCause.findByCode(content)) {
                        CsgDisconnectCause.UNKNOWN -> getString(R.string.call_error)
                        CsgDisconnectCause.SUCCESS -> getString(R.string.successful_call)
                        CsgDisconnectCause.CANCELLED -> getString(R.string.call_canceled)
                        CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> getString(R.string.no_answer)
                        CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> getString(R.string.missed_call)
                        CsgDisconnectCause.LOST_CONNECTION -> getString(R.string.lost_connection)
                        CsgDisconnectCause.REJECTED -> getString(R.string.call_rejected)
                        CsgDisconnectCause.BUSY -> getString(R.string.call_busy)
                        CsgDisconnectCause.UNSUPPORTED_CODECS -> getString(R.string.unsupported_codec)
                        CsgDisconnectCause.UNSUPPORTED_CRYPTO -> getString(R.string.unsupported_crypto)
                        CsgDisconnectCause.CALLEE_OFFLINE -> getString(R.string.contact_unavailable)
                        CsgDisconnectCause.ANSWERED_ELSEWHERE -> getString(R.string.answered_elsewhere)
                        CsgDisconnectCause.IN_CALL -> getString(R.string.in_call)
                        CsgDisconnectCause.ERROR -> getString(R.string.call_error)
                    }
                }
            }
        }
    }
}
