package com.soltavia.csg4.services.call

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.storage.dao.DbContact
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.CsgSimpleEventDispatcherRegistrator
import com.soltavia.csg4.services.call.metrics.CsgCallMetricData
import com.soltavia.csg4.services.signalling.SignallingImpl
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.schedule

/**
 * One call with a contact, driven by the switch's events (onSignallingEvent): INITIATING, then
 * INITIATED (outgoing) or ALERTING (incoming, ringing here), ALERTING when the peer rings,
 * CONNECTING once answered, SECURING while the media path is keyed, IN_CALL, and DISCONNECTED
 * with its cause. Its audio (tones, ringing, routing) follows the state.
 */
class CallImpl(
    val callId: String,
    val contact: DbContact,
    override val isIncomingCall: Boolean,
    private val signalling: SignallingImpl,
    /** A PBX extension dialled through the contact, or null. */
    val number: String? = null
) : CsgCall, KoinComponent {

    private val callHelper: CsgCallHelper by inject()
    private val callActivityStarter: CsgCallActivityStarter by inject()
    private val context: Context by inject()

    @Volatile
    override var currentState = CsgCallState.INITIATING
        private set
    @Volatile
    override var callStartTime = 0L
        private set
    @Volatile
    override var disconnectCause = CsgDisconnectCause.IN_CALL
        private set
    @Volatile
    override var securityInfo: CsgSecurityInfo? = null
        private set
    override var databaseId: Long? = null
    override var disconnectedTimestamp = 0L

    private val stateListeners = CsgSimpleEventDispatcher<CsgCallState>()
    private val securityInfoListeners = CsgSimpleEventDispatcher<CsgSecurityInfo>()
    private val soundOutputListeners = CsgSimpleEventDispatcher<CsgSoundOutputType>()

    private val audioHelper: CsgCallAudioHelper = CsgCallAudioHelper(
        if (isIncomingCall) CsgCallDirection.INCOMING else CsgCallDirection.OUTGOING,
        CsgSoundOutputType.INTERNAL_SPEAKER
    ) { onInCall() }

    val engine = Engine()
    val audioController = AudioController()

    /** A sample each second in call; the stand-in media path reports no latency, jitter or loss. */
    val metrics: MutableList<CsgCallMetricData> = CopyOnWriteArrayList()
    private var tracker: Timer? = Timer(true).apply {
        schedule(1000, 1000) {
            if (currentState == CsgCallState.IN_CALL) {
                metrics.add(CsgCallMetricData(((System.currentTimeMillis() - callStartTime) / 1000).toInt(), null, jitterTx = null, packetLossTx = null))
            }
        }
    }

    init {
        audioHelper.soundOutputEvents.addListener { soundOutputListeners.dispatch(it) }
    }

    override val info: CsgCallInfo
        get() = peer().let { CsgCallInfo(contact.uid!!, it.name, it.alias ?: "", it.pictureUrl, it.pictureData) }

    val connectedContact: CsgCallHelper.Peer
        get() = peer()

    private fun peer() = callHelper.describe(contact.id!!)

    /** Once in call, the audio takes its first output. */
    private fun onInCall() = audioHelper.configureInitialSoundOutput()

    val isMuted: Boolean
        get() = engine.audio().isMuted()

    val soundOutput: CsgSoundOutputType
        get() = audioHelper.soundOutput

    override fun addStateListener(listener: (CsgCallState) -> Unit) = stateListeners.addListener(listener)

    override fun removeStateListener(listener: (CsgCallState) -> Unit) = stateListeners.removeListener(listener)

    override fun getSecurityInfoRegistrator(): CsgSimpleEventDispatcherRegistrator<CsgSecurityInfo> = securityInfoListeners

    fun isInRingingState() = isIncomingCall && currentState in listOf(CsgCallState.INITIATING, CsgCallState.ALERTING)

    /** Starts the call with the switch: an INVITE when outgoing, RINGING back when incoming. */
    fun start() {
        if (isIncomingCall) {
            SStack.ringing(signalling.stackHandle, callId)
            setState(CsgCallState.ALERTING)
        } else {
            SStack.invite(signalling.stackHandle, callId, contact.uid!!, number)
            setState(CsgCallState.INITIATED)
        }
    }

    fun answer() {
        if (!isInRingingState()) return
        SStack.answer(signalling.stackHandle, callId)
        setState(CsgCallState.CONNECTING)
        callActivityStarter.startCallActivity(this)
    }

    /**
     * Declining a ringing call gives the caller BUSY (REJECTED here); an outgoing call not yet
     * answered is CANCELLED on both ends; an answered call ends with SUCCESS on both.
     */
    override fun hangUp() {
        if (!currentState.isActiveState) return
        val (own, peer) = when {
            isInRingingState() -> CsgDisconnectCause.REJECTED to CsgDisconnectCause.BUSY
            currentState in listOf(CsgCallState.INITIATING, CsgCallState.INITIATED, CsgCallState.ALERTING) ->
                CsgDisconnectCause.CANCELLED to CsgDisconnectCause.CANCELLED
            else -> CsgDisconnectCause.SUCCESS to CsgDisconnectCause.SUCCESS
        }
        setState(CsgCallState.DISCONNECTING)
        SStack.bye(signalling.stackHandle, callId, peer.code)
        disconnect(own)
    }

    override fun sendDtmf(key: String) {
        SStack.sendDtmf(signalling.stackHandle, callId, key)
        audioHelper.playDtmfTone(
            when (key) {
                "*" -> 10
                "#" -> 11
                else -> key.toByte()
            }
        )
    }

    override fun stopTracking() {
        tracker?.cancel()
        tracker = null
    }

    /** An event of the switch for this call, by its words (see SStack). */
    fun onSignallingEvent(words: List<String>) {
        when (words[0]) {
            "RINGING" -> setState(CsgCallState.ALERTING)
            "ANSWER" -> setState(CsgCallState.CONNECTING)
            "CONNECTED" -> setState(CsgCallState.SECURING)
            "SECURED" -> {
                val peer = peer()
                val info = CsgDefaultSecurityInfo(words[2]).apply {
                    displayName = peer.name
                    subtitle = context.getString(R.string.security_info_description, peer.name, words[2])
                    background = context.getDrawable(R.drawable.ic_security_info)
                }
                securityInfo = info
                callStartTime = System.currentTimeMillis()
                securityInfoListeners.dispatch(info)
                setState(CsgCallState.IN_CALL)
            }
            "BYE" -> disconnect(CsgDisconnectCause.findByCode(words[2].toInt()))
        }
    }

    private fun disconnect(cause: CsgDisconnectCause) {
        if (currentState == CsgCallState.DISCONNECTED) return
        disconnectCause = cause
        setState(CsgCallState.DISCONNECTED)
        audioHelper.onCallDisconnected(cause)
    }

    private fun setState(state: CsgCallState) {
        currentState = state
        audioHelper.onCallStateChanged(state)
        stateListeners.dispatch(state)
    }

    class Engine {
        private val audio = Audio()

        fun audio() = audio
    }

    /** The call's outgoing audio; muted, the microphone is not sent. */
    class Audio {
        @Volatile
        private var muted = false

        fun isMuted() = muted

        fun setMuted(muted: Boolean) {
            this.muted = muted
        }
    }

    inner class AudioController {
        val soundOutputManager = SoundOutputManager()
    }

    inner class SoundOutputManager {
        fun registerListener(listener: (CsgSoundOutputType) -> Unit) = soundOutputListeners.addListener(listener)

        fun removeListener(listener: (CsgSoundOutputType) -> Unit) = soundOutputListeners.removeListener(listener)

        fun selectSoundOutput(type: CsgSoundOutputType) = audioHelper.setSoundOutput(type)
    }
}
