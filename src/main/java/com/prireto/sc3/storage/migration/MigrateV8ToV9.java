/*
 * Rebuilds four tables so that the single TIMESTAMP column becomes two columns, TIMESTAMP_SERVER
 * and TIMESTAMP_SORT. Each table goes through the same five steps: rename the old table to a _TEMP
 * name, create the new table, drop and recreate its indexes, copy the rows with INSERT ... SELECT,
 * then drop the _TEMP table. MESSAGE, KEY_EXCHANGE and ATTACHMENT share a common column block, so
 * their statements are built from three helper strings that must stay aligned with each other.
 * CALL lists its own columns inline. Each step depends on the one before it, so the order inside a
 * block cannot change.
 */
package com.prireto.sc3.storage.migration;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Rebuilds the MESSAGE, KEY_EXCHANGE, ATTACHMENT and CALL tables with the columns
 * TIMESTAMP_SERVER and TIMESTAMP_SORT, both filled from the old TIMESTAMP column.
 */
public class MigrateV8ToV9 implements Migration {

    /**
     * Set at the start of migrate to the connection it receives.
     */
    public SQLiteDatabase database;

    /**
     * Runs the four rebuilds one after another; if any execSQL throws, none of the statements
     * after it run.
     */
    @Override
    public void migrate(SQLiteDatabase database) {
        this.database = database;

        // MESSAGE
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'MESSAGE' RENAME TO 'MESSAGE_TEMP';")
                .toString());
        // The original name is free again after the rename. baseColumnDefinitions ends with a
        // comma, so CONTENT is appended without a leading one.
        database.execSQL(new StringBuilder()
                .append("CREATE TABLE 'MESSAGE' (")
                .append(baseColumnDefinitions())
                .append("'CONTENT' TEXT NOT NULL ")
                .append(");")
                .toString());
        // SQLite keeps indexes attached to a renamed table under their old names, so these still
        // exist on MESSAGE_TEMP. They are dropped first because creating an index whose name is
        // already in use fails.
        database.execSQL("DROP INDEX IF EXISTS IDX_MESSAGE_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_MESSAGE_GUID");
        database.execSQL("CREATE INDEX IDX_MESSAGE_TYPE ON MESSAGE (TYPE);");
        database.execSQL("CREATE INDEX IDX_MESSAGE_GUID ON MESSAGE (GUID);");
        // The lists from insertColumnNames and selectColumnNames pair up by position, and
        // TIMESTAMP is selected twice to fill both new columns, so a row with TIMESTAMP 1000 gets
        // 1000 in TIMESTAMP_SERVER and 1000 in TIMESTAMP_SORT. _id is in neither list, so SQLite
        // assigns the rowids itself.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO MESSAGE  ( ")
                .append(insertColumnNames())
                .append("\"CONTENT\" ")
                .append(" )")
                .append(selectColumnNames())
                .append("\"CONTENT\" ")
                .append("FROM MESSAGE_TEMP;")
                .toString());
        database.execSQL("DROP TABLE 'MESSAGE_TEMP';");

        // KEY EXCHANGE
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'KEY_EXCHANGE' RENAME TO 'KEY_EXCHANGE_TEMP';")
                .toString());
        // KEY_EXCHANGE is the shared block plus KEY_TYPE and FINGERPRINT, in the same order the
        // copy below lists them.
        database.execSQL(new StringBuilder()
                .append("CREATE TABLE 'KEY_EXCHANGE' (")
                .append(baseColumnDefinitions())
                .append("'KEY_TYPE' INTEGER NOT NULL ")
                .append(",'FINGERPRINT' TEXT NOT NULL ")
                .append(");")
                .toString());
        // As with MESSAGE, the old indexes followed the rename and would block reusing these three
        // names.
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_GUID");
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_KEY_TYPE");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_TYPE ON KEY_EXCHANGE (TYPE);");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_GUID ON KEY_EXCHANGE (GUID);");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_KEY_TYPE ON KEY_EXCHANGE (KEY_TYPE);");
        // The two extra names are appended to both shared lists, so they take positions 14 and 15
        // on both sides.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO KEY_EXCHANGE  ( ")
                .append(insertColumnNames())
                .append("\"KEY_TYPE\", \"FINGERPRINT\"")
                .append(" )")
                .append(selectColumnNames())
                .append("\"KEY_TYPE\", \"FINGERPRINT\"")
                .append("FROM KEY_EXCHANGE_TEMP;")
                .toString());
        database.execSQL("DROP TABLE 'KEY_EXCHANGE_TEMP';");

        // ATTACHMENT
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'ATTACHMENT' RENAME TO 'ATTACHMENT_TEMP';")
                .toString());
        // ATTACHMENT adds twelve columns after the shared block. ATTACHMENT_STATUS, MIME_TYPE and
        // FILENAME are NOT NULL, so the copy fails on any old row with NULL in one of them; the
        // other nine accept NULL.
        database.execSQL(new StringBuilder()
                .append("CREATE TABLE 'ATTACHMENT' (")
                .append(baseColumnDefinitions())
                .append("'PATH' TEXT")
                .append(",'ATTACHMENT_STATUS' INTEGER NOT NULL ")
                .append(",'URI' TEXT")
                .append(",'MIME_TYPE' TEXT NOT NULL ")
                .append(",'THUMBNAIL' BLOB")
                .append(",'IMAGE_QUALITY' REAL")
                .append(",'FILE_SIZE' INTEGER")
                .append(",'KEY_MATERIAL' TEXT")
                .append(",'AUTH_TOKEN' TEXT")
                .append(",'FILENAME' TEXT NOT NULL ")
                .append(",'TIMESTAMP_CREATED' INTEGER")
                .append(",'TTL' INTEGER")
                .append(");")
                .toString());
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_GUID");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_ATTACHMENT_STATUS");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_MIME_TYPE");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_TYPE ON ATTACHMENT (TYPE);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_GUID ON ATTACHMENT (GUID);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_ATTACHMENT_STATUS ON ATTACHMENT (ATTACHMENT_STATUS);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_MIME_TYPE ON ATTACHMENT (MIME_TYPE);");
        // The same twelve-name list is appended to both sides, so each attachment column is copied
        // onto itself; for example, position 14 is PATH in both.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO ATTACHMENT  ( ")
                .append(insertColumnNames())
                .append("\"PATH\", \"ATTACHMENT_STATUS\", \"URI\", \"MIME_TYPE\", \"THUMBNAIL\", \"IMAGE_QUALITY\", \"FILE_SIZE\", \"KEY_MATERIAL\", \"AUTH_TOKEN\", \"FILENAME\", \"TIMESTAMP_CREATED\", \"TTL\" ")
                .append(" )")
                .append(selectColumnNames())
                .append("\"PATH\", \"ATTACHMENT_STATUS\", \"URI\", \"MIME_TYPE\", \"THUMBNAIL\", \"IMAGE_QUALITY\", \"FILE_SIZE\", \"KEY_MATERIAL\", \"AUTH_TOKEN\", \"FILENAME\", \"TIMESTAMP_CREATED\", \"TTL\" ")
                .append("FROM ATTACHMENT_TEMP;")
                .toString());
        database.execSQL("DROP TABLE 'ATTACHMENT_TEMP';");

        // CALL
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'CALL' RENAME TO 'CALL_TEMP';")
                .toString());
        // CALL has no MESSAGE_STATUS, GUID or read columns, so it skips the shared helpers and
        // spells out its eleven columns after _id.
        database.execSQL(new StringBuilder()
                .append("CREATE TABLE 'CALL' (")
                .append("'_id' INTEGER PRIMARY KEY,"
                        + "'TYPE' INTEGER NOT NULL,'INCOMING' INTEGER NOT NULL,'TIMESTAMP_SERVER' INTEGER,"
                        + "'TIMESTAMP_SORT' INTEGER NOT NULL,'CONVERSATION_ID' INTEGER NOT NULL,'CONTACT_ID' INTEGER,")
                .append("'DISCONNECT_CAUSE' INTEGER NOT NULL," + "'IP' TEXT,'PORT' INTEGER,"
                        + "'TIMESTAMP_STARTED' INTEGER,'TIMESTAMP_ENDED' INTEGER);")
                .toString());
        database.execSQL("DROP INDEX IF EXISTS IDX_CALL_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_CALL_DISCONNECT_CAUSE");
        database.execSQL("CREATE INDEX IDX_CALL_TYPE ON CALL (TYPE);");
        database.execSQL("CREATE INDEX IDX_CALL_DISCONNECT_CAUSE ON CALL (DISCONNECT_CAUSE);");
        // TIMESTAMP is again selected twice to feed TIMESTAMP_SERVER and TIMESTAMP_SORT; the
        // eleven select expressions must keep the insert list's order.
        database.execSQL(new StringBuilder().append("INSERT INTO CALL  ( ")
                        .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", "
                            + "\"CONVERSATION_ID\", \"CONTACT_ID\", ")
                        .append( "\"DISCONNECT_CAUSE\", \"IP\", \"PORT\", "
                            + "\"TIMESTAMP_STARTED\", \"TIMESTAMP_ENDED\" ")
                        .append(" )")
                        .append("SELECT \"TYPE\", \"INCOMING\", \"TIMESTAMP\", \"TIMESTAMP\", "
                            + "\"CONVERSATION_ID\", \"CONTACT_ID\", ")
                        .append("\"DISCONNECT_CAUSE\", \"IP\", \"PORT\", \"TIMESTAMP_STARTED\", \"TIMESTAMP_ENDED\" ")
                        .append("FROM 'CALL_TEMP';")
                        .toString());
        database.execSQL("DROP TABLE 'CALL_TEMP';");
    }

    /**
     * Returns the thirteen shared target columns in table order. The string ends in a comma and
     * space so callers can append table-specific names directly, and it must match
     * selectColumnNames position for position.
     */
    public final String insertColumnNames() {
        return "\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", "
                + "\"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", ";
    }

    /**
     * The matching SELECT clause reads TIMESTAMP at positions 3 and 4 because the old tables lack
     * both new columns. It has no FROM, so callers finish the statement.
     */
    public final String selectColumnNames() {
        return "SELECT \"TYPE\", \"INCOMING\", \"TIMESTAMP\", \"TIMESTAMP\", \"CONVERSATION_ID\", \"CONTACT_ID\", "
                + "\"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", ";
    }

    /**
     * Returns the shared definitions starting at _id. TIMESTAMP_SORT is NOT NULL while
     * TIMESTAMP_SERVER is not, so an old row with a NULL TIMESTAMP makes the copy fail. The
     * trailing comma means callers must add at least one more column.
     */
    public final String baseColumnDefinitions() {
        return "'_id' INTEGER PRIMARY KEY,"
                        + "'TYPE' INTEGER NOT NULL,'INCOMING' INTEGER NOT NULL,'TIMESTAMP_SERVER' INTEGER,"
                        + "'TIMESTAMP_SORT' INTEGER NOT NULL,'CONVERSATION_ID' INTEGER NOT NULL,'CONTACT_ID' INTEGER,"
                + "'MESSAGE_STATUS' INTEGER NOT NULL,"
                        + "'GUID' TEXT,'TIMESTAMP_SENT' INTEGER,'TIMESTAMP_DELIVERED' INTEGER,"
                        + "'TIMESTAMP_RECEIVED' INTEGER,'TIMESTAMP_READ' INTEGER,'READ' INTEGER NOT NULL,";
    }

}
