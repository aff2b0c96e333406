package com.soltavia.csg4.services.call

import com.soltavia.csg4.CsgSimpleEventDispatcherRegistrator

/**
 * A call as the screens and the state handler see it; CallImpl is the call itself.
 */
interface CsgCall {
    /** The peer as the call screen shows it. */
    val info: CsgCallInfo
    val isIncomingCall: Boolean
    val currentState: CsgCallState
    /** When the call reached IN_CALL, in milliseconds; 0 before. */
    val callStartTime: Long
    /** IN_CALL until the call ends. */
    val disconnectCause: CsgDisconnectCause
    val securityInfo: CsgSecurityInfo?
    /** The id of the call's record in the database. */
    var databaseId: Long?
    var disconnectedTimestamp: Long

    fun addStateListener(listener: (CsgCallState) -> Unit)
    fun removeStateListener(listener: (CsgCallState) -> Unit)
    fun getSecurityInfoRegistrator(): CsgSimpleEventDispatcherRegistrator<CsgSecurityInfo>
    fun sendDtmf(key: String)
    fun hangUp()
    /** Stops collecting the call's metrics. */
    fun stopTracking()
}

/**
 * contactId is the peer's uid; remoteName and sessionKey are its picture's address and key.
 */
class CsgCallInfo(
    val contactId: String,
    val title: String,
    val subtitle: String,
    val remoteName: String?,
    val sessionKey: ByteArray?
)
