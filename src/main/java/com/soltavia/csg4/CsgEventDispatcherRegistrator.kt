package com.soltavia.csg4

/**
 * The keyed dispatcher's public side: listeners are added and removed per key through it.
 */
interface CsgEventDispatcherRegistrator<K, T> {
    fun addListener(key: K, listener: (T) -> Unit)

    fun removeListener(key: K, listener: (T) -> Unit)
}
