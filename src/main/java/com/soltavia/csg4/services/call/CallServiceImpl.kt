package com.soltavia.csg4.services.call

import com.prireto.sc3.logging.Logger
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.sstack.SStack
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.utils.CsgStringProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.UUID

/**
 * Places calls through the switch and takes the calls it brings in; one call at a time, and a
 * call that comes in during another gets BUSY. Each call is followed by a CsgCallStateChangeHandler.
 */
class CallServiceImpl(
    private val signalling: SignallingImpl,
    val commonValidations: CsgCommonValidations
) : CsgCallService, KoinComponent {

    private val callHelper: CsgCallHelper by inject()
    private val stringProvider: CsgStringProvider by inject()

    @Volatile
    override var activeCallOrNull: CallImpl? = null
        private set

    private val signallingListener: (List<String>) -> Unit = { onSignallingEvent(it) }

    init {
        signalling.callEvents.addListener(signallingListener)
    }

    override suspend fun startCall(uid: String, waitConnected: Boolean, isVideo: Boolean): CsgStartCallResponse =
        startCall(uid, null, waitConnected)

    /** number: a PBX extension to dial through the contact uid, or null. */
    suspend fun startCall(uid: String, number: String?, waitConnected: Boolean): CsgStartCallResponse {
        if (waitConnected) withTimeoutOrNull(WAIT_CONNECTED_MILLIS) { while (!signalling.isConnected()) delay(100) }
        val validation = commonValidations.canStartCall()
        if (!validation.canStart) return CsgStartCallResponse.Error(validation.message)
        if (!signalling.isConnected()) return CsgStartCallResponse.Error(stringProvider.getString(R.string.app_connecting))
        val contact = callHelper.findContact(uid)
            ?: return CsgStartCallResponse.Error(stringProvider.getString(R.string.contact_unavailable))
        val call = CallImpl(UUID.randomUUID().toString(), contact, false, signalling, number)
        if (!begin(call)) return CsgStartCallResponse.Error(stringProvider.getString(R.string.call_in_progress))
        return CsgStartCallResponse.Success(call)
    }

    private fun begin(call: CallImpl): Boolean {
        synchronized(this) {
            // A call refused here stops its metrics timer, which would run on with it.
            if (activeCallOrNull != null) return false.also { call.stopTracking() }
            activeCallOrNull = call
        }
        val handler = CsgCallStateChangeHandler(call)
        call.addStateListener(handler::onCallStateChanged)
        call.addStateListener { if (it == CsgCallState.DISCONNECTED) synchronized(this) { if (activeCallOrNull === call) activeCallOrNull = null } }
        handler.onCallInitiated()
        call.start()
        return true
    }

    private fun onSignallingEvent(words: List<String>) {
        if (words[0] != "INVITE") {
            activeCallOrNull?.takeIf { it.callId == words[1] }?.onSignallingEvent(words)
        } else if (!begin(CallImpl(words[1], callHelper.findOrCreateContact(words[2]), true, signalling, words[3].takeIf { it != "-" }))) {
            SStack.bye(signalling.stackHandle, words[1], CsgDisconnectCause.BUSY.code)
        }
    }

    /** The switch refused the call (a restricted contact): the call in progress ends. */
    fun handleCallRestricted(reason: String?) {
        Logger.logMessage(CallServiceImpl::class.java.name, "Call restricted: $reason")
        activeCallOrNull?.hangUp()
    }

    companion object {
        private const val WAIT_CONNECTED_MILLIS = 10_000L
    }
}
