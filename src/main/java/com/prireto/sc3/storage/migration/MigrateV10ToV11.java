/*
 * Renames ten tables so each carries a DB_ prefix, then replaces the three indexes on the contact
 * table with DB_-prefixed ones. migrate stores the database in a field before calling renameTable
 * and dropIndex, and both helpers read that field, so they only work after migrate has set it.
 */
package com.prireto.sc3.storage.migration;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV10ToV11 implements Migration {

    public SQLiteDatabase database;

    @Override
    public void migrate (final SQLiteDatabase database) {
        this.database = database;

        // Each name keeps its single quotes and is spliced into the SQL text unchanged.
        renameTable("'CONTACT'", "'DB_CONTACT'");
        renameTable("'CONTACT_KEY'", "'DB_CONTACT_KEY'");
        renameTable("'CONVERSATION'", "'DB_CONVERSATION'");
        renameTable("'CONVERSATION_CONTACT'", "'DB_CONVERSATION_CONTACT'");
        renameTable("'CONTACT_ALIAS'", "'DB_CONTACT_ALIAS'");
        renameTable("'CALL'", "'DB_CALL'");
        renameTable("'KEY_EXCHANGE'", "'DB_KEY_EXCHANGE'");
        renameTable("'MESSAGE'", "'DB_MESSAGE'");
        renameTable("'ATTACHMENT'", "'DB_ATTACHMENT'");
        renameTable("'USER_DETAILS'", "'DB_USER_DETAILS'");

        // Renamed tables keep their indexes under the old names. IF EXISTS turns a missing index
        // into a no-op rather than an error.
        dropIndex("IDX_CONTACT_CONTACT_STATUS");
        dropIndex("IDX_CONTACT_UID");
        dropIndex("IDX_CONTACT_ORIGIN");

        // These run after the renames because DB_CONTACT must exist by then.
        this.database.execSQL("CREATE INDEX IDX_DB_CONTACT_UID ON DB_CONTACT (UID);");
        this.database.execSQL("CREATE INDEX IDX_DB_CONTACT_CONTACT_STATUS ON DB_CONTACT (CONTACT_STATUS);");
        this.database.execSQL("CREATE INDEX IDX_DB_CONTACT_ORIGIN ON DB_CONTACT (ORIGIN);");
    }

    public final void renameTable (final String from, final String to) {
        database.execSQL("ALTER TABLE " + from + " RENAME TO " + to);
    }

    public final void dropIndex (final String indexName) {
        database.execSQL("DROP INDEX IF EXISTS " + indexName + ";");
    }

}
