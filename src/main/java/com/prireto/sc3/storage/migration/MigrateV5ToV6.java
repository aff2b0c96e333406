/*
 * Adds the core type column to DB_USER_DETAILS; existing and new rows default to 'score'.
 */
package com.prireto.sc3.storage.migration;

import com.prireto.sc3.storage.dao.DbUserDetailsDao;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV5ToV6 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        database.execSQL("ALTER TABLE DB_USER_DETAILS ADD "
                + DbUserDetailsDao.Properties.CoreType.columnName
                + " TEXT NOT NULL DEFAULT 'score'");
    }

}
