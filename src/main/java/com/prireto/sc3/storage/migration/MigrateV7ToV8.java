/*
 * Adds single-column indexes on lookup columns of the attachment, call, contact, contact key, key
 * exchange, message and user details tables. The tables are named without the DB_ prefix, and each
 * index is named IDX_<table>_<column>.
 */
package com.prireto.sc3.storage.migration;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV7ToV8 implements Migration {

    public SQLiteDatabase database;

    @Override
    public void migrate (final SQLiteDatabase database) {
        this.database = database;
        // None of these uses IF NOT EXISTS, so an index that already exists makes execSQL throw
        // and stops the statements after it.
        this.database.execSQL("CREATE INDEX IDX_ATTACHMENT_TYPE ON ATTACHMENT (TYPE);");
        this.database.execSQL("CREATE INDEX IDX_ATTACHMENT_GUID ON ATTACHMENT (GUID);");
        this.database.execSQL("CREATE INDEX IDX_ATTACHMENT_ATTACHMENT_STATUS ON ATTACHMENT (ATTACHMENT_STATUS);");
        this.database.execSQL("CREATE INDEX IDX_ATTACHMENT_MIME_TYPE ON ATTACHMENT (MIME_TYPE);");
        this.database.execSQL("CREATE INDEX IDX_CALL_TYPE ON CALL (TYPE);");
        this.database.execSQL("CREATE INDEX IDX_CALL_DISCONNECT_CAUSE ON CALL (DISCONNECT_CAUSE);");
        // MigrateV10ToV11 drops these three contact indexes by these exact names after renaming
        // CONTACT, so a change here must be matched there.
        this.database.execSQL("CREATE INDEX IDX_CONTACT_UID ON CONTACT (UID);");
        this.database.execSQL("CREATE INDEX IDX_CONTACT_CONTACT_STATUS ON CONTACT (CONTACT_STATUS);");
        this.database.execSQL("CREATE INDEX IDX_CONTACT_ORIGIN ON CONTACT (ORIGIN);");
        this.database.execSQL("CREATE INDEX IDX_CONTACT_KEY_CORE_IDENTIFIER ON CONTACT_KEY (CORE_IDENTIFIER);");
        this.database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_TYPE ON KEY_EXCHANGE (TYPE);");
        this.database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_GUID ON KEY_EXCHANGE (GUID);");
        this.database.execSQL("CREATE INDEX IDX_KEY_EXCHANGE_KEY_TYPE ON KEY_EXCHANGE (KEY_TYPE);");
        this.database.execSQL("CREATE INDEX IDX_MESSAGE_TYPE ON MESSAGE (TYPE);");
        this.database.execSQL("CREATE INDEX IDX_MESSAGE_GUID ON MESSAGE (GUID);");
        this.database.execSQL("CREATE INDEX IDX_USER_DETAILS_CORE_TYPE ON USER_DETAILS (CORE_TYPE);");
    }

}
