package com.soltavia.csg4.storage

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The user's private settings, kept as text under each PrivateKey name in one private preferences
 * file. A key with no stored value reads its default: the key's own, else the resource-based one,
 * else "".
 */
class CsgPrivateStorage : KoinComponent {

    private val context: Context by inject()
    private val defaultValues = CsgPrivateStorageDefaultValues()
    private val preferences: SharedPreferences =
        context.getSharedPreferences("com.soltavia.csg4.storage.PrivateStorage", Context.MODE_PRIVATE)

    fun putString(key: PrivateKey, value: String?) {
        if (value == null) preferences.edit().remove(key.name).apply()
        else preferences.edit().putString(key.name, value).apply()
    }

    fun getString(key: PrivateKey): String =
        preferences.getString(key.name, null) ?: key.defaultValue ?: defaultValues.getDefaultValue(key) ?: ""

    fun putBoolean(key: PrivateKey, value: Boolean) {
        putString(key, value.toString())
    }

    fun getBoolean(key: PrivateKey): Boolean = getString(key).toBoolean()

    fun containsKey(key: PrivateKey): Boolean = preferences.contains(key.name)
}
