/*
 * Adds a REQUEST_ID column to three tables and rebuilds each one so that the column is declared
 * UNIQUE. For each table, migrate first calls addColumnWithUuids on the live table. That call adds
 * the column, then walks the rows and has assignRandomUuid write a fresh UUID into each row whose
 * INCOMING value is not 1. Only after that is the table renamed to a _TEMP name, recreated,
 * reindexed, refilled by INSERT ... SELECT, and the _TEMP table dropped. Both helpers send their
 * SQL through the database field, so they depend on migrate having set it first.
 */
package com.prireto.sc3.storage.migration;

import android.database.Cursor;

import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This migration adds a `REQUEST_ID` column to the MESSAGE, KEY_EXCHANGE and ATTACHMENT
 * tables, fills it with random UUIDs for outgoing entries and rebuilds the tables with
 * `REQUEST_ID` as a unique column.
 */
public class MigrateV9ToV10 implements Migration {

    /**
     * Connection shared by migrate and both helpers; it must be set before either helper runs.
     */
    public SQLiteDatabase database;

    /**
     * Each column is added and filled before its table is renamed, so the filled REQUEST_ID moves
     * with the rows into the _TEMP table and is copied from there like any other column.
     */
    @Override
    public void migrate(SQLiteDatabase database) {
        this.database = database;

        // MESSAGE
        addColumnWithUuids("MESSAGE", "_id", "INCOMING", "REQUEST_ID");
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'MESSAGE' RENAME TO 'MESSAGE_TEMP';")
                .toString());
        // SQLite lets several rows hold NULL in a UNIQUE column, so incoming rows, which keep
        // NULL, do not clash. Outgoing rows rely on their UUIDs being distinct, or the copy below
        // fails.
        database.execSQL("CREATE TABLE 'MESSAGE' ("
                + "'_id' INTEGER PRIMARY KEY ,"
                + "'TYPE' INTEGER NOT NULL ,"
                + "'INCOMING' INTEGER NOT NULL ,"
                + "'TIMESTAMP_SERVER' INTEGER,"
                + "'TIMESTAMP_SORT' INTEGER NOT NULL ,"
                + "'CONVERSATION_ID' INTEGER NOT NULL ,"
                + "'CONTACT_ID' INTEGER,"
                + "'REQUEST_ID' TEXT UNIQUE ,"
                + "'MESSAGE_STATUS' INTEGER NOT NULL ,"
                + "'GUID' TEXT,"
                + "'TIMESTAMP_SENT' INTEGER,"
                + "'TIMESTAMP_DELIVERED' INTEGER,"
                + "'TIMESTAMP_RECEIVED' INTEGER,"
                + "'TIMESTAMP_READ' INTEGER,"
                + "'READ' INTEGER NOT NULL ,"
                + "'CONTENT' TEXT NOT NULL "
                + ");");
        // The indexes followed the rename onto MESSAGE_TEMP under the same names, so they must be
        // dropped before those names can be created again on the new table.
        database.execSQL("DROP INDEX IF EXISTS IDX_MESSAGE_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_MESSAGE_GUID");
        database.execSQL("CREATE INDEX IDX_MESSAGE_TYPE ON MESSAGE (TYPE);");
        database.execSQL("CREATE INDEX IDX_MESSAGE_GUID ON MESSAGE (GUID);");
        // Both lists name the columns explicitly and in the same order, with REQUEST_ID seventh on
        // each side. _id is left out, so SQLite numbers the copied rows itself.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO 'MESSAGE' (")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"CONTENT\"")
                .append(") SELECT ")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"CONTENT\"")
                .append(" FROM MESSAGE_TEMP")
                .toString());
        database.execSQL("DROP TABLE 'MESSAGE_TEMP';");

        // KEY EXCHANGE
        addColumnWithUuids("KEY_EXCHANGE", "_id", "INCOMING", "REQUEST_ID");
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'KEY_EXCHANGE' RENAME TO 'KEY_EXCHANGE_TEMP';")
                .toString());
        // KEY_EXCHANGE repeats the MESSAGE column block, including the UNIQUE REQUEST_ID, and adds
        // KEY_TYPE and FINGERPRINT, both NOT NULL.
        database.execSQL("CREATE TABLE 'KEY_EXCHANGE' ("
                + "'_id' INTEGER PRIMARY KEY ,"
                + "'TYPE' INTEGER NOT NULL ,"
                + "'INCOMING' INTEGER NOT NULL ,"
                + "'TIMESTAMP_SERVER' INTEGER,"
                + "'TIMESTAMP_SORT' INTEGER NOT NULL ,"
                + "'CONVERSATION_ID' INTEGER NOT NULL ,"
                + "'CONTACT_ID' INTEGER,"
                + "'REQUEST_ID' TEXT UNIQUE ,"
                + "'MESSAGE_STATUS' INTEGER NOT NULL ,"
                + "'GUID' TEXT,"
                + "'TIMESTAMP_SENT' INTEGER,"
                + "'TIMESTAMP_DELIVERED' INTEGER,"
                + "'TIMESTAMP_RECEIVED' INTEGER,"
                + "'TIMESTAMP_READ' INTEGER,"
                + "'READ' INTEGER NOT NULL ,"
                + "'KEY_TYPE' INTEGER NOT NULL ,"
                + "'FINGERPRINT' TEXT NOT NULL "
                + ");");
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_GUID");
        database.execSQL("DROP INDEX IF EXISTS IDX_KEY_EXCHANGE_KEY_TYPE");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_TYPE ON KEY_EXCHANGE (TYPE);");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_GUID ON KEY_EXCHANGE (GUID);");
        database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_KEY_TYPE ON KEY_EXCHANGE (KEY_TYPE);");
        // Sixteen columns are copied by position; REQUEST_ID is still seventh, so the values
        // written by addColumnWithUuids land in the new UNIQUE column.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO 'KEY_EXCHANGE' (")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"KEY_TYPE\", \"FINGERPRINT\"")
                .append(") SELECT ")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"KEY_TYPE\", \"FINGERPRINT\"")
                .append(" FROM KEY_EXCHANGE_TEMP")
                .toString());
        database.execSQL("DROP TABLE 'KEY_EXCHANGE_TEMP';");

        // ATTACHMENT
        addColumnWithUuids("ATTACHMENT", "_id", "INCOMING", "REQUEST_ID");
        database.execSQL(new StringBuilder()
                .append("ALTER TABLE 'ATTACHMENT' RENAME TO 'ATTACHMENT_TEMP';")
                .toString());
        // ATTACHMENT has the same fourteen shared columns followed by the twelve attachment
        // columns.
        database.execSQL("CREATE TABLE 'ATTACHMENT' ("
                + "'_id' INTEGER PRIMARY KEY ,"
                + "'TYPE' INTEGER NOT NULL ,"
                + "'INCOMING' INTEGER NOT NULL ,"
                + "'TIMESTAMP_SERVER' INTEGER,"
                + "'TIMESTAMP_SORT' INTEGER NOT NULL ,"
                + "'CONVERSATION_ID' INTEGER NOT NULL ,"
                + "'CONTACT_ID' INTEGER,"
                + "'REQUEST_ID' TEXT UNIQUE ,"
                + "'MESSAGE_STATUS' INTEGER NOT NULL ,"
                + "'GUID' TEXT,"
                + "'TIMESTAMP_SENT' INTEGER,"
                + "'TIMESTAMP_DELIVERED' INTEGER,"
                + "'TIMESTAMP_RECEIVED' INTEGER,"
                + "'TIMESTAMP_READ' INTEGER,"
                + "'READ' INTEGER NOT NULL ,"
                + "'PATH' TEXT,"
                + "'ATTACHMENT_STATUS' INTEGER NOT NULL ,"
                + "'URI' TEXT,"
                + "'MIME_TYPE' TEXT NOT NULL ,"
                + "'THUMBNAIL' BLOB,"
                + "'IMAGE_QUALITY' REAL,"
                + "'FILE_SIZE' INTEGER,"
                + "'KEY_MATERIAL' TEXT,"
                + "'AUTH_TOKEN' TEXT,"
                + "'FILENAME' TEXT NOT NULL ,"
                + "'TIMESTAMP_CREATED' INTEGER,"
                + "'TTL' INTEGER"
                + ");");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_TYPE");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_GUID");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_ATTACHMENT_STATUS");
        database.execSQL("DROP INDEX IF EXISTS IDX_ATTACHMENT_MIME_TYPE");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_TYPE ON ATTACHMENT (TYPE);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_GUID ON ATTACHMENT (GUID);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_ATTACHMENT_STATUS ON ATTACHMENT (ATTACHMENT_STATUS);");
        database.execSQL("CREATE INDEX IDX_ATTACHMENT_MIME_TYPE ON ATTACHMENT (MIME_TYPE);");
        // All 26 columns are named on both sides. A column added to the CREATE above must also be
        // added to both lists at the same position; otherwise it is left NULL, or the insert fails
        // if the column is NOT NULL.
        database.execSQL(new StringBuilder()
                .append("INSERT INTO 'ATTACHMENT' (")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"PATH\", \"ATTACHMENT_STATUS\", \"URI\", \"MIME_TYPE\", \"THUMBNAIL\", \"IMAGE_QUALITY\", \"FILE_SIZE\", \"KEY_MATERIAL\", \"AUTH_TOKEN\", \"FILENAME\", \"TIMESTAMP_CREATED\", \"TTL\"")
                .append(") SELECT ")
                .append("\"TYPE\", \"INCOMING\", \"TIMESTAMP_SERVER\", \"TIMESTAMP_SORT\", \"CONVERSATION_ID\", \"CONTACT_ID\", \"REQUEST_ID\", \"MESSAGE_STATUS\", \"GUID\", \"TIMESTAMP_SENT\", \"TIMESTAMP_DELIVERED\", \"TIMESTAMP_RECEIVED\", \"TIMESTAMP_READ\", \"READ\", \"PATH\", \"ATTACHMENT_STATUS\", \"URI\", \"MIME_TYPE\", \"THUMBNAIL\", \"IMAGE_QUALITY\", \"FILE_SIZE\", \"KEY_MATERIAL\", \"AUTH_TOKEN\", \"FILENAME\", \"TIMESTAMP_CREATED\", \"TTL\"")
                .append(" FROM ATTACHMENT_TEMP")
                .toString());
        database.execSQL("DROP TABLE 'ATTACHMENT_TEMP';");
    }

    /**
     * Adds a new TEXT column and fills it with a random UUID for every entry that is not
     * incoming.
     *
     * @param tableName name of the table to change
     * @param primaryKeyColumn name of the column that identifies an entry
     * @param incomingColumn name of a column storing whether an entry is incoming (1) or not
     * @param targetColumn name of the new column that receives the UUIDs
     */
    public final void addColumnWithUuids(String tableName, String primaryKeyColumn, String incomingColumn, String targetColumn) {
        // ALTER TABLE ADD gives every existing row NULL in the new column, and incoming rows keep
        // that value. The names are concatenated straight into the SQL, so they must be plain
        // identifiers.
        database.execSQL("ALTER TABLE " + tableName + " ADD " + targetColumn + " TEXT");

        // Declared outside the try so the finally block can close it even when an update throws;
        // it stays null if rawQuery itself fails.
        Cursor cursor = null;
        try {
            // Only the key and the flag are read, at indexes 0 and 1, which getLong and getInt
            // below depend on.
            cursor = database.rawQuery(
                    "SELECT " + primaryKeyColumn + ", " + incomingColumn
                            + " FROM " + tableName, null);
            // moveToNext starts before the first row, so an empty table runs the loop zero times.
            while (cursor.moveToNext()) {
                long entryId = cursor.getLong(0);
                // Only the exact value 1 counts as incoming. For example, rows 3 (INCOMING 1) and
                // 4 (INCOMING 0) leave row 3 NULL and give row 4 a UUID, and any value other than
                // 1 is treated like 0.
                boolean isIncoming = cursor.getInt(1) == 1;
                if (!isIncoming) {
                    // only entries that are not incoming get a UUID
                    assignRandomUuid(tableName, primaryKeyColumn, targetColumn, entryId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes one new random UUID, in its 36-character text form, into targetColumn of the row
     * whose key equals entryId. Each call draws a new value, and an entryId that matches no row
     * updates nothing.
     */
    public final void assignRandomUuid(String tableName, String primaryKeyColumn, String targetColumn, long entryId) {
        database.execSQL("UPDATE "
                + tableName
                + " SET "
                + targetColumn
                + " = '"
                + UUID.randomUUID().toString()
                + "' WHERE "
                + primaryKeyColumn
                + " = "
                + entryId);
    }

}
