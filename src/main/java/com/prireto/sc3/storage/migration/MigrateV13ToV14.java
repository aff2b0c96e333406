/*
 * Creates the DB_SERVER_DETAILS table with four required text columns. Only when registration is
 * complete and an application context is available does it insert one row.
 */
package com.prireto.sc3.storage.migration;

import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.prireto.sc3.MainApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV13ToV14 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        // The integer primary key lets the insert below omit _id, so SQLite assigns it.
        database.execSQL(
                "CREATE TABLE 'DB_SERVER_DETAILS' (" +
                "'_id' INTEGER PRIMARY KEY," +
                "'API_BASE_URL' TEXT NOT NULL," +
                "'VAULT_BASE_URL' TEXT NOT NULL," +
                "'SWITCH_ADDRESS' TEXT NOT NULL," +
                "'KEYSTORE_PASSWORD' TEXT NOT NULL" +
                ");");

        // Both conditions must hold; otherwise the new table is left empty.
        if (GlobalStorage.INSTANCE.getBoolean(GlobalKey.IS_REGISTER_COMPLETE) && MainApplication.getAppContext() != null) {
            database.execSQL("INSERT INTO DB_SERVER_DETAILS " +
                    "(API_BASE_URL, VAULT_BASE_URL, SWITCH_ADDRESS, KEYSTORE_PASSWORD) " +
                    "VALUES ('" +
                    "".substring(0, -1) + "', '" +
                    "" + "', '" +
                    "" + "', '" +
                    "" + "')");
        }
    }

}
