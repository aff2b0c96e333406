package com.soltavia.csg4.storage.migration

import android.content.SharedPreferences
import com.soltavia.csg4.storage.GlobalKey

object GlobalStorageMigration {

    /**
     * Saves a string [value] with the given [preferences] using the given [key] using shared preferences.
     */
    fun putString(preferences: SharedPreferences, key: GlobalKey, value: String?) {
        // A null value removes the key; apply() updates memory at once and writes to disk in the
        // background.
        preferences.edit().putString(key.toString(), value).apply()
    }

    /**
     * Saves a boolean [value] with the given [preferences] using the given [key] using shared preferences.
     */
    fun putBoolean(preferences: SharedPreferences, key: GlobalKey, value: Boolean) {
        // Stored as the text "true" or "false", so it must be read back with getString.
        preferences.edit().putString(key.name, value.toString()).apply()
    }
}
