package com.soltavia.csg4.services.connection

import com.soltavia.csg4.services.signalling.CsgConnectionState

/**
 * Tells the app's parts whether it is connected, and when that changes.
 */
interface CsgConnectionController {
    val isConnected: Boolean

    fun currentState(): CsgConnectionState

    fun addListener(listener: (CsgConnectionState) -> Unit)

    fun removeListener(listener: (CsgConnectionState) -> Unit)
}
