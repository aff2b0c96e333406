package com.soltavia.csg4.services.connection

import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The connection state: offline when the user chose it, paused while a backup is imported,
 * disconnected without an account or a network, else connected. Listeners hear each change.
 */
class ConnectionControllerImpl : CsgConnectionController {

    private val listeners = CopyOnWriteArrayList<(CsgConnectionState) -> Unit>()
    private var state = CsgConnectionState.DISCONNECTED
    private var paused = false
    private var operations = 0

    override val isConnected: Boolean
        get() = currentState() == CsgConnectionState.CONNECTED

    @Synchronized
    override fun currentState(): CsgConnectionState = state

    override fun addListener(listener: (CsgConnectionState) -> Unit) {
        listeners.add(listener)
    }

    override fun removeListener(listener: (CsgConnectionState) -> Unit) {
        listeners.remove(listener)
    }

    /** Connects, unless the user chose to stay offline. */
    fun start() {
        notifyStateChanged()
    }

    /** Works the state out again and tells the listeners (a start while connected syncs again). */
    fun notifyStateChanged() {
        val newState = synchronized(this) {
            val registered = GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE)
            state = when {
                paused -> CsgConnectionState.PAUSED
                registered && PrivateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER) -> CsgConnectionState.OFFLINE
                !registered || !CsgSystemUtils.isNetworkConnected() -> CsgConnectionState.DISCONNECTED
                else -> CsgConnectionState.CONNECTED
            }
            state
        }
        listeners.forEach { it(newState) }
    }

    /** Holds the connection while a backup is imported. */
    fun pauseConnection() {
        synchronized(this) { paused = true }
        notifyStateChanged()
    }

    fun resumeConnection() {
        synchronized(this) { paused = false }
        notifyStateChanged()
    }

    /** An operation (a backup export) runs: the connection stays up until it ends. */
    @Synchronized
    fun beginOperation() {
        operations++
    }

    @Synchronized
    fun endOperation() {
        if (operations > 0) operations--
    }
}
