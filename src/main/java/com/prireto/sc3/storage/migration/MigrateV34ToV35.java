/*
 * Rebuilds DB_CONTACT_PROFILE_CARD to the schema the DAO now creates while keeping its rows. It
 * renames the table, creates a fresh one, copies the rows across and drops the old table.
 */
package com.prireto.sc3.storage.migration;

import com.prireto.sc3.storage.dao.DbContactProfileCardDao;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV34ToV35 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE DB_CONTACT_PROFILE_CARD RENAME TO DB_CONTACT_PROFILE_CARD_OLD;");
        // The rename above frees the name that this creates.
        DbContactProfileCardDao.createTable(database, false);
        // SELECT * copies by position, so the new table must have the same column count and order
        // as the old one.
        database.execSQL("INSERT INTO DB_CONTACT_PROFILE_CARD SELECT * FROM DB_CONTACT_PROFILE_CARD_OLD");
        database.execSQL("DROP TABLE DB_CONTACT_PROFILE_CARD_OLD");
    }

}
