/*
 * Adds a read-flag column to DB_CALL, taking its name from the DAO property, then marks every
 * existing call as read.
 */
package com.prireto.sc3.storage.migration;

import com.prireto.sc3.storage.dao.DbCallDao;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV11ToV12 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        // NOT NULL needs the DEFAULT so that existing rows get a value; calls inserted later start
        // at 0 unless set.
        database.execSQL("ALTER TABLE DB_CALL ADD "
                + DbCallDao.Properties.Read.columnName
                + " INTEGER NOT NULL DEFAULT 0");
        database.execSQL("UPDATE DB_CALL SET "
                + DbCallDao.Properties.Read.columnName
                + " = 1");
    }

}
