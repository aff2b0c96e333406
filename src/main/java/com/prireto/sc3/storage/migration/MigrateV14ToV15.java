/*
 * Adds an UNREAD_MESSAGES counter to DB_CONVERSATION and fills it from the unread messages,
 * attachments and calls that point at each conversation.
 */
package com.prireto.sc3.storage.migration;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV14ToV15 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " +
                "DB_CONVERSATION" +
                " ADD COLUMN " +
                "UNREAD_MESSAGES" +
                " INTEGER NOT NULL DEFAULT 0");

        // A correlated subquery counts, for each conversation, the rows with READ = 0 across the
        // three tables. For example, 2 unread messages, 1 unread attachment and no unread calls
        // store 3, and a conversation with nothing unread gets 0. UNION ALL keeps ids that repeat
        // across tables, where plain UNION would merge them. The query relies on DB_CALL.READ,
        // which MigrateV11ToV12 adds.
        database.execSQL("UPDATE " +
                "DB_CONVERSATION" +
                " SET " +
                "UNREAD_MESSAGES" +
                " = (" +
                "SELECT COUNT(ITEMS._id) " +
                "FROM (" +
                "SELECT DB_MESSAGE._id " +
                "FROM DB_MESSAGE " +
                "WHERE DB_MESSAGE.READ = 0 AND DB_MESSAGE.CONVERSATION_ID = DB_CONVERSATION._id " +
                "UNION ALL " +
                "SELECT DB_ATTACHMENT._id " +
                "FROM DB_ATTACHMENT " +
                "WHERE DB_ATTACHMENT.READ = 0 AND DB_ATTACHMENT.CONVERSATION_ID = DB_CONVERSATION._id " +
                "UNION ALL " +
                "SELECT DB_CALL._id " +
                "FROM DB_CALL " +
                "WHERE DB_CALL.READ = 0 AND DB_CALL.CONVERSATION_ID = DB_CONVERSATION._id" +
                ") ITEMS" +
                ")");
    }

}
