package com.soltavia.csg4.services.signalling

import com.prireto.sc3.sstack.SStack
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The account's registration with the call switch (PrivateKey.SWITCH_URL): a signalling stack is
 * opened while the app is connected and closed when it is not. Push data that comes while the
 * stack is not registered waits in pendingPushData.
 */
class SignallingImpl(private val connectionController: CsgConnectionController) {

    @Volatile
    var stackHandle = 0L
        private set

    val pendingPushData: MutableList<String> = CopyOnWriteArrayList()

    /** The switch's call events, by their words (see SStack). */
    val callEvents = CsgSimpleEventDispatcher<List<String>>()

    @Volatile
    private var registered = false

    private val connectionListener: (CsgConnectionState) -> Unit = { onConnectionStateChanged(it) }

    init {
        connectionController.addListener(connectionListener)
        onConnectionStateChanged(connectionController.currentState())
    }

    fun isConnected() = registered

    @Synchronized
    private fun onConnectionStateChanged(state: CsgConnectionState) {
        val address = PrivateStorage.getString(PrivateKey.SWITCH_URL)
        if (state == CsgConnectionState.CONNECTED && stackHandle == 0L && address.isNotEmpty()) {
            var handle = 0L
            handle = SStack.create(address, PrivateStorage.getString(PrivateKey.USER_UID)) { onStackEvent(handle, it) }
            stackHandle = handle
        } else if (state != CsgConnectionState.CONNECTED && stackHandle != 0L) {
            SStack.destroy(stackHandle)
        }
    }

    private fun onStackEvent(handle: Long, words: List<String>) {
        when (words[0]) {
            "REGISTERED" -> {
                registered = true
                for (data in pendingPushData) {
                    SStack.handlePushData(handle, data)
                    pendingPushData.remove(data)
                }
            }
            "DISCONNECTED" -> synchronized(this) {
                if (stackHandle == handle) {
                    registered = false
                    stackHandle = 0L
                }
            }
            else -> callEvents.dispatch(words)
        }
    }
}
