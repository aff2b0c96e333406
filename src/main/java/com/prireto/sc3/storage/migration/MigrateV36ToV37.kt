/*
 * Copies the app-lock passcode, timeout and salt from the default shared preferences into
 * DB_SETTING rows named after the matching PrivateKey entries. A row is written only when the
 * preference holds a value, and the preferences themselves are left in place.
 */
package com.prireto.sc3.storage.migration

import android.preference.PreferenceManager
import com.soltavia.csg4.storage.PrivateKey
import com.prireto.sc3.MainApplication
import net.sqlcipher.database.SQLiteDatabase

class MigrateV36ToV37 : Migration {
    val appLockTimeoutKey = "APPLOCK_TIMEOUT"
    val appLockPasscodeKey = "APPLOCK_PASSCODE"
    val appLockSaltKey = "APPLOCK_SALT"

    override fun migrate(database: SQLiteDatabase) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)

        // One variable is reused for all three reads. A missing preference yields null and no row,
        // so a device with no app lock set gets nothing inserted.
        var value = preferences.getString(appLockPasscodeKey, null)
        if (value != null) {
            database.execSQL(
                "INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)",
                arrayOf(PrivateKey.PIN_LOCK_CODE.name, value),
            )
        }

        value = preferences.getString(appLockTimeoutKey, null)
        if (value != null) {
            database.execSQL(
                "INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)",
                arrayOf(PrivateKey.PIN_LOCK_TIMEOUT.name, value),
            )
        }

        value = preferences.getString(appLockSaltKey, null)
        if (value != null) {
            database.execSQL(
                "INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)",
                arrayOf(PrivateKey.PIN_LOCK_SALT.name, value),
            )
        }
    }
}
