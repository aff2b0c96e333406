/*
 * Moves server settings out of the newest DB_SERVER_DETAILS row (highest _id) and then drops that
 * table. The API URL goes to GlobalStorage after the previous API_URL is saved as
 * API_URL_TYPED_BY_USER, while the switch and vault URLs become DB_SETTING rows.
 */
package com.prireto.sc3.storage.migration

import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgValidationUtils
import net.sqlcipher.database.SQLiteDatabase

class MigrateV38ToV39 : Migration {
    override fun migrate(database: SQLiteDatabase) {
        val cursor = database.rawQuery(
            "SELECT * FROM DB_SERVER_DETAILS ORDER BY _id DESC LIMIT 1",
            null
        )
        var apiUrl: String? = null
        var vaultUrl: String? = null
        var switchUrl: String? = null
        // With an empty table all three values stay null, so API_URL is set to null as well.
        if (cursor.moveToNext()) CsgValidationUtils.apply {
            apiUrl = getValidUrl(cursor.getString(cursor.getColumnIndex("API_BASE_URL")))
            // Unlike the other two values, the switch address is stored as read, without
            // getValidUrl.
            switchUrl = cursor.getString(cursor.getColumnIndex("SWITCH_ADDRESS"))
            vaultUrl = getValidUrl(cursor.getString(cursor.getColumnIndex("VAULT_BASE_URL")))
        }
        cursor.close()
        // This must run before the next line, which overwrites API_URL.
        GlobalStorage.setString(GlobalKey.API_URL_TYPED_BY_USER, GlobalStorage.getString(GlobalKey.API_URL))
        GlobalStorage.setString(GlobalKey.API_URL, apiUrl)
        // A missing value is stored as the text "null".
        database.execSQL(
            "INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)",
            arrayOf(PrivateKey.SWITCH_URL.name, switchUrl.toString())
        )
        database.execSQL(
            "INSERT INTO DB_SETTING (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)",
            arrayOf(PrivateKey.VAULT_URL.name, vaultUrl.toString())
        )
        database.execSQL("DROP TABLE DB_SERVER_DETAILS")
    }
}
