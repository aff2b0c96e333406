package com.soltavia.csg4

/**
 * The dispatcher's public side: listeners are added and removed through it.
 */
interface CsgSimpleEventDispatcherRegistrator<T> {
    fun addListener(listener: (T) -> Unit)

    fun removeListener(listener: (T) -> Unit)
}
