/*
 * Gives static-style access to the injected CsgGlobalStorage, forwarding every read and write to
 * it unchanged.
 */
package com.soltavia.csg4.storage

import org.koin.core.KoinComponent
import org.koin.core.inject

object GlobalStorage : KoinComponent {

    /**
     * Resolved lazily through Koin, so the storage is obtained the first time this property is
     * read.
     */
    val globalStorage by inject<CsgGlobalStorage>()

    init {
        // Create the storage right away so that its migration runs
        globalStorage
    }

    fun getBoolean(key: GlobalKey): Boolean {
        return globalStorage.getBoolean(key)
    }

    fun setString(key: GlobalKey, value: String?) {
        globalStorage.setString(key, value)
    }

    fun getString(key: GlobalKey): String? {
        return globalStorage.getString(key)
    }

    fun setBoolean(key: GlobalKey, value: Boolean) {
        globalStorage.setBoolean(key, value)
    }

}
