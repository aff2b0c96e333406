package com.soltavia.csg4.storage

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Forwards every call unchanged to the CsgPrivateStorage that Koin provides.
 */
object PrivateStorage : KoinComponent {

    private val privateStorage: CsgPrivateStorage by inject()

    /**
     * Reading the lazy delegate here makes a missing Koin definition fail when this object loads,
     * not on a later read or write.
     */
    init {
        // Resolve the underlying storage eagerly.
        privateStorage
    }

    /**
     * Save a [String] [value] associated with a [PrivateKey] [key].
     */
    fun putString(key: PrivateKey, value: String?) {
        privateStorage.putString(key, value)
    }

    /**
     * Retrieve the [String] value associated with [key].
     */
    fun getString(key: PrivateKey): String = privateStorage.getString(key)

    /**
     * Save an [Boolean] [value] associated with a [PrivateKey] [key].
     */
    fun putBoolean(key: PrivateKey, value: Boolean) {
        privateStorage.putBoolean(key, value)
    }

    /**
     * Retrieve the [Boolean] value associated with [key].
     */
    fun getBoolean(key: PrivateKey): Boolean = privateStorage.getBoolean(key)

    /**
     * Determines if this storage contains a specific [key].
     *
     * @return true if this storage contains the [key]; false, otherwise.
     */
    fun containsKey(key: PrivateKey): Boolean = privateStorage.containsKey(key)
}
