/*
 * Keeps a list of listeners under the instance lock and calls each in registration order on
 * dispatch; iterating a copy lets a listener add or remove listeners during a call.
 */
package com.soltavia.csg4

class CsgSimpleEventDispatcher<T> : CsgSimpleEventDispatcherRegistrator<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    override fun addListener(listener: (T) -> Unit) {
        synchronized(this) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: (T) -> Unit) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    @Synchronized
    fun dispatch(data: T) {
        listeners.toList().forEach { it.invoke(data) }
    }
}
