/*
 * Lists the stages a call moves through, from setup to end.
 */
package com.soltavia.csg4.services.call

enum class CsgCallState {
    INITIATING,
    INITIATED,
    ALERTING,
    CONNECTING,
    SECURING,
    RECONNECTING,
    IN_CALL,
    DISCONNECTING,
    DISCONNECTED,
    UNKNOWN;


    /**
     * True for every state before DISCONNECTING; the last three are inactive.
     */
    val isActiveState get() = listOf(INITIATING, INITIATED, ALERTING, CONNECTING, SECURING, RECONNECTING, IN_CALL).contains(this)
}
