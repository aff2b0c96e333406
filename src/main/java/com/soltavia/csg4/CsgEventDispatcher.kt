/*
 * Keeps listeners per key and calls every listener registered for a key with the dispatched value,
 * in the order they were added, all under one lock on the dispatcher.
 */
package com.soltavia.csg4

class CsgEventDispatcher<K, T> : CsgEventDispatcherRegistrator<K, T> {
    private val listeners: MutableMap<K, MutableList<(T) -> Unit>> = mutableMapOf()

    override fun addListener(
        key: K,
        listener: (T) -> Unit,
    ) {
        synchronized(this) {
            // Adding the same listener twice makes it run twice per dispatch, and remove drops one
            // occurrence.
            listeners.getOrPut(key, { mutableListOf() }).add(listener)
        }
    }

    override fun removeListener(
        key: K,
        listener: (T) -> Unit,
    ) {
        synchronized(this) {
            listeners[key]?.remove(listener)
        }
    }

    fun dispatch(
        key: K,
        value: T,
    ) {
        synchronized(this) {
            listeners[key]?.forEach { listener -> listener(value) }
        }
    }
}
