/*
 * Turns a connection state into its localized label through the given context.
 */
package com.soltavia.csg4

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.signalling.CsgConnectionState

/**
 * Texts that several screens show alike.
 */
class CsgCommonStrings(private val context: Context) {

    fun getConnectionStateText(state: CsgConnectionState): String = context.getString(
        when (state) {
            CsgConnectionState.CONNECTED -> R.string.connection_state_connected
            CsgConnectionState.CONNECTING -> R.string.app_connecting
            CsgConnectionState.PAUSED -> R.string.connection_state_paused
            // DISCONNECTED and OFFLINE share one label. The when has no else, so a new state needs
            // a label here before this compiles.
            CsgConnectionState.DISCONNECTED, CsgConnectionState.OFFLINE -> R.string.app_offline
        }
    )
}
