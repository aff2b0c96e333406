/*
 * Keeps app-wide settings as strings in one private SharedPreferences file, each stored under its
 * GlobalKey's name, with the key's defaultValue returned when nothing is stored. Booleans are
 * written as "true" or "false" and parsed back on read. On construction it copies selected values
 * from two older preference files once, guarded by GLOBAL_SETTINGS_MIGRATION_COMPLETE.
 */
package com.soltavia.csg4.storage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.soltavia.csg4.storage.GlobalKey.*
import com.soltavia.csg4.storage.migration.GlobalStorageMigration
import com.prireto.sc3.MainApplication

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgGlobalStorage : KoinComponent {

    private val context by inject<Context>()
    private val prefsName: String = "com.soltavia.csg4.storage.GlobalStorage"
    /**
     * Must be declared before the init block, because Kotlin runs property initializers and init
     * blocks in source order and the migration check reads this field.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    init {
        // Copy the settings from the old preference files once
        if (!getBoolean(GLOBAL_SETTINGS_MIGRATION_COMPLETE)) {
            val oldAppSettingsPrefs =
                PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
            val oldGlobalPrefs: SharedPreferences = MainApplication.appContext
                .getSharedPreferences(
                    "com.prireto.sc3.GlobalSettings",
                    Context.MODE_PRIVATE
                )

            GlobalStorageMigration.putString(
                preferences,
                USER_DEVICES,
                oldAppSettingsPrefs.getString(
                    "key.user.DEVICES",
                    ""
                )
            )
            // Registration counts as complete when the old file holds any UID at all, whatever its
            // value.
            GlobalStorageMigration.putBoolean(
                preferences,
                IS_REGISTER_COMPLETE,
                oldAppSettingsPrefs.getString("key.user.UID", null) != null
            )
            GlobalStorageMigration.putString(
                preferences,
                NOTIFICATION_CHANNEL_ID,
                oldAppSettingsPrefs.getString("NOTIFICATION_CHANNEL_ID", null)
            )
            GlobalStorageMigration.putBoolean(
                preferences,
                ASK_BATTERY_OPTIMIZATION,
                oldAppSettingsPrefs.getBoolean("key.app.IGNORE_BATTERY_OPTIMIZATION", true)
            )
            // The old flag recorded whether the dialog was seen, so it is inverted; when the old
            // key is missing, its default true becomes false and the dialog is not shown.
            GlobalStorageMigration.putBoolean(
                preferences,
                SHOW_ROOT_DETECTION_DIALOG,
                !oldAppSettingsPrefs.getBoolean("key.app.ROOT_DETECTION_DIALOG_SEEN", true)
            )
            GlobalStorageMigration.putString(
                preferences,
                API_URL,
                oldGlobalPrefs.getString("API_URL", null)
            )
            GlobalStorageMigration.putString(
                preferences,
                USERNAME,
                oldGlobalPrefs.getString("USERNAME", null)
            )
            GlobalStorageMigration.putString(
                preferences,
                DB_INFO,
                oldGlobalPrefs.getString("DB_INFO", null)
            )
            // The old global file kept booleans as strings, and a missing entry falls back to the
            // same default as the matching GlobalKey; toBoolean turns anything but "true" in any
            // case into false.
            GlobalStorageMigration.putBoolean(
                preferences,
                SIGNED_ANOTHER_DEVICE,
                oldGlobalPrefs.getString(
                    "SIGNED_ANOTHER_DEVICE",
                    false.toString()
                ).toBoolean()
            )
            GlobalStorageMigration.putBoolean(
                preferences,
                LICENSE_EXPIRED,
                oldGlobalPrefs.getString(
                    "LICENSE_EXPIRED",
                    false.toString()
                ).toBoolean()
            )
            GlobalStorageMigration.putBoolean(
                preferences,
                RATIONALE_DIALOG,
                oldGlobalPrefs.getString(
                    "RATIONALE_DIALOG",
                    true.toString()
                ).toBoolean()
            )
            GlobalStorageMigration.putBoolean(
                preferences,
                ACCOUNTS_DIALOG,
                oldGlobalPrefs.getString(
                    "ACCOUNTS_DIALOG",
                    true.toString()
                ).toBoolean()
            )
            GlobalStorageMigration.putBoolean(
                preferences,
                EULA_ACCEPTED,
                oldGlobalPrefs.getString(
                    "EULA_ACCEPTED",
                    false.toString()
                ).toBoolean()
            )
            // Written after the copied values, so every later construction skips the whole block.
            GlobalStorageMigration.putBoolean(
                preferences,
                GLOBAL_SETTINGS_MIGRATION_COMPLETE,
                true
            )

            // Only the old global file is emptied; the old default preferences are read but left
            // in place.
            oldGlobalPrefs.edit().clear().apply()
        }
    }

    fun getBoolean(key: GlobalKey): Boolean {
        // getString returns the stored value or the key's default, so a key with a null default
        // and nothing stored makes the !! throw; use this only with keys that have a non-null
        // default or a stored value.
        return getString(key)!!.toBoolean()
    }

    fun getString(key: GlobalKey) = preferences.getString(key.toString(), key.defaultValue)

    fun setBoolean(key: GlobalKey, value: Boolean) {
        setString(key, value.toString())
    }

    /**
     * Null, empty or blank text removes the key instead of storing it, so later reads return the
     * default again; setString(USERNAME, "  ") removes USERNAME and getString(USERNAME) then gives
     * null.
     */
    fun setString(key: GlobalKey, value: String?) {
        value?.let {
            // Trimming every character up to ' ' strips spaces and control characters for the
            // emptiness check, but the untrimmed value is what gets stored.
            if (value.trim { it <= ' ' }.isNotEmpty())
                preferences.edit().putString(key.toString(), value).apply()
            else
                if (preferences.contains(key.toString()))
                    preferences.edit().remove(key.toString()).apply()

        } ?: run {
            if (preferences.contains(key.toString()))
                preferences.edit().remove(key.toString()).apply()
        }
    }

}
