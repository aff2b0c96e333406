package com.prireto.sc3.storage.migration

import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import net.sqlcipher.database.SQLiteDatabase

class MigrateV35ToV36: Migration {

    override fun migrate(database: SQLiteDatabase) {
        // Column 1 of PRAGMA table_info holds the column name
        val hasAuthToken = database.rawQuery("PRAGMA table_info(DB_CONTACT_PROFILE_PICTURE)", null).use { cursor ->
            cursor.moveToFirst()
            var found = false
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == "AUTH_TOKEN") {
                    found = true
                    break
                }
            }
            found
        }
        // When the column is already present nothing is changed, so running this step again leaves
        // stored pictures as they are.
        if (!hasAuthToken) {
            database.execSQL("UPDATE DB_CONTACT_PROFILE_PICTURE SET PROFILE_IMAGE = null, PROFILE_IMAGE_KEY_MATERIAL = null, PROFILE_IMAGE_URI = null, PROFILE_IMAGE_DOWNLOAD_URI = null")
            database.execSQL("ALTER TABLE DB_CONTACT_PROFILE_PICTURE ADD COLUMN AUTH_TOKEN TEXT")
            GlobalStorage.setBoolean(GlobalKey.PROFILE_PICTURES_MIGRATION_COMPLETE, false)
        }
    }

}
