package com.soltavia.csg4.services.signalling

/**
 * The app's connection to its servers, as the toolbar shows it. Callers switch on these:
 * CONNECTED, CONNECTING, the others not connected.
 */
enum class CsgConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    OFFLINE,
    PAUSED
}
