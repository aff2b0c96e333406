/*
 * Drives a call's sounds, vibration and audio routing from its state changes. The owner feeds each
 * state into onCallStateChanged, which takes audio focus and plays the ringing, securing,
 * reconnecting or secured sounds, and stops feedback on CONNECTING, IN_CALL and DISCONNECTED.
 * Routing goes through setSoundOutput, which switches SCO and the speakerphone, records the choice
 * and dispatches it on soundOutputEvents. Bluetooth pairing changes also reach setSoundOutput
 * through a listener registered at construction. onCallDisconnected tears everything down and must
 * come last.
 */
package com.soltavia.csg4.services.call

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.audio.AudioFocusHelper
import com.prireto.sc3.audio.DtmfSoundPool
import com.prireto.sc3.bluetooth.BluetoothState
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.commons.EventDispatcher
import com.prireto.sc3.utils.MediaPlayerUtil
import com.prireto.sc3.utils.Utils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * direction picks the ALERTING feedback, desiredInitialSoundOutput is applied by
 * configureInitialSoundOutput, and onInCall runs when IN_CALL first gains voice-call focus.
 */
class CsgCallAudioHelper(
    val direction: CsgCallDirection,
    val desiredInitialSoundOutput: CsgSoundOutputType,
    val onInCall: (() -> Unit)?
) : CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()

    /**
     * All launched work runs on the main dispatcher under one Job, so cancelChildren drops every
     * pending delayed Bluetooth switch at once; dispatchers is a lazy Koin inject, resolved here
     * on first use.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()
    /**
     * Patterns alternate off and on times in ms, starting with off: ringPattern buzzes 500 ms and
     * pauses 400 ms, repeated from index 0 while ringing; buzzPattern is three 200 ms pulses with
     * 200 ms gaps, played once.
     */
    private val ringPattern = longArrayOf(0, 500, 400)
    private val buzzPattern = longArrayOf(0, 200, 200, 200, 200, 200)
    /** The output the audio last took; the earpiece from the start. */
    lateinit var soundOutput: CsgSoundOutputType
        private set
    private val bluetoothStateListener =
        Consumer<BluetoothState> { state2 -> onBluetoothChanged(state2) }

    /**
     * Set only when IN_CALL obtains voice-call focus and never reset, so onInCall fires at most
     * once per helper.
     */
    private var isSecured = false

    val soundOutputEvents = EventDispatcher<CsgSoundOutputType>()

    private val vibrator =
        MainApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private val audioManager: AudioManager =
        MainApplication.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val audioFocusHelper = AudioFocusHelper()

    private val mediaPlayer = MediaPlayerUtil(MainApplication.appContext)

    private val dtmfSoundPool = DtmfSoundPool()

    init {

        soundOutput = CsgSoundOutputType.INTERNAL_SPEAKER

        // When the pool is null no tone is loaded; each load stores the pool's handle for one raw
        // resource in its slot.
        dtmfSoundPool.soundPool?.let { sp ->
            val gc = MainApplication.appContext
            dtmfSoundPool.sound0Id = sp.load(gc, R.raw.dtmf_0, 1)
            dtmfSoundPool.sound1Id = sp.load(gc, R.raw.dtmf_1, 1)
            dtmfSoundPool.sound2Id = sp.load(gc, R.raw.dtmf_2, 1)
            dtmfSoundPool.sound3Id = sp.load(gc, R.raw.dtmf_3, 1)
            dtmfSoundPool.sound4Id = sp.load(gc, R.raw.dtmf_4, 1)
            dtmfSoundPool.sound5Id = sp.load(gc, R.raw.dtmf_5, 1)
            dtmfSoundPool.sound6Id = sp.load(gc, R.raw.dtmf_6, 1)
            dtmfSoundPool.sound7Id = sp.load(gc, R.raw.dtmf_7, 1)
            dtmfSoundPool.sound8Id = sp.load(gc, R.raw.dtmf_8, 1)
            dtmfSoundPool.sound9Id = sp.load(gc, R.raw.dtmf_9, 1)
            dtmfSoundPool.sound10Id = sp.load(gc, R.raw.dtmf_star, 1)
            dtmfSoundPool.sound11Id = sp.load(gc, R.raw.dtmf_pound, 1)
            dtmfSoundPool.sound95Id = sp.load(gc, R.raw.disconnect, 1)
            dtmfSoundPool.sound17Id = sp.load(gc, R.raw.busy, 1)
        }
        // Registered for the helper's whole life; onCallDisconnected is the only place it is
        // removed.
        CsgProvider.bluetoothService.stateDispatcher.addListener(bluetoothStateListener)
    }

    private fun onBluetoothChanged(state: BluetoothState) {
        // PAIRED switches to Bluetooth after a 1 s delay; any other state cancels that pending
        // switch and falls back to the earpiece at once.
        if (state == BluetoothState.PAIRED) {
            launch {
                delay(1000)
                setSoundOutput(CsgSoundOutputType.BLUETOOTH)
            }
        } else {
            coroutineContext.cancelChildren()
            setSoundOutput(CsgSoundOutputType.INTERNAL_SPEAKER)
        }
    }

    fun vibrate(buzz: Boolean) {
        // Repeat index -1 plays the pattern once; false does nothing.
        if (buzz) vibrator.vibrate(buzzPattern, -1)
    }

    fun playSound(
        uri: Uri,
        streamType: Int,
        loop: Boolean = true,
        volume: Float = 1.0f
    ) {
        // Focus for the stream is requested before playback starts, and the result is not checked
        // here.
        audioFocusHelper.setAudioFocus(streamType)
        mediaPlayer.play(uri, loop, streamType, volume)
    }

    fun configureInitialSoundOutput() {
        // If Bluetooth is already paired, the switch to it lands 1 s after the desired output
        // below is applied and overrides it.
        if (CsgProvider.bluetoothService.state == BluetoothState.PAIRED) {
            launch {
                delay(1000)
                setSoundOutput(CsgSoundOutputType.BLUETOOTH)
            }
        }
        setSoundOutput(desiredInitialSoundOutput)
    }

    fun playDtmfTone(key: Byte) {
        // Only 0 to 15 pass, and the byte goes out as its decimal text, so 11 becomes "11";
        // anything else is dropped.
        if (key in 0x0..0xf) dtmfSoundPool.playTone(key.toString())
    }

    fun setSoundOutput(csgSoundOutputType: CsgSoundOutputType) {
        // Each branch sets SCO and speakerphone together so they never disagree; any other value
        // changes no routing but is still recorded and dispatched.
        when (csgSoundOutputType) {
            CsgSoundOutputType.INTERNAL_SPEAKER -> {
                CsgProvider.bluetoothService.stopSco()
                audioManager.isSpeakerphoneOn = false
            }

            CsgSoundOutputType.LOUDSPEAKER -> {
                CsgProvider.bluetoothService.stopSco()
                audioManager.isSpeakerphoneOn = true
            }

            CsgSoundOutputType.BLUETOOTH -> {
                CsgProvider.bluetoothService.startSco()
                audioManager.isSpeakerphoneOn = false
            }

            else -> {}
        }
        // Updated before dispatch so listeners that read soundOutput see the new value.
        soundOutput = csgSoundOutputType
        soundOutputEvents.dispatch(csgSoundOutputType)
    }

    private fun stopFeedback() {
        vibrator.cancel()
        mediaPlayer.stop()
    }

    /**
     * Busy or rejected calls play tone 17, any other cause plays 95, and a null cause plays
     * nothing. Call this at most once: it sets the pool to null and releases it once the tone has
     * played, so a second call fails on the !!.
     */
    fun onCallDisconnected(disconnectCause: CsgDisconnectCause?) {
        disconnectCause?.let {
            dtmfSoundPool.playTone(
                when (it) {
                    CsgDisconnectCause.BUSY, CsgDisconnectCause.REJECTED -> "17"

                    else -> "95"
                }
            )
        }

        // The end tone is queued first, then feedback, pending switches, speaker, SCO, audio mode
        // and focus are reset in turn.
        stopFeedback()
        coroutineContext.cancelChildren()
        audioManager.isSpeakerphoneOn = false
        CsgProvider.bluetoothService.stopSco()
        audioFocusHelper.audioManager.mode = AudioManager.MODE_NORMAL
        audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper)
        // The pool is released 3 s on, once the tone has played to its end.
        val pool = dtmfSoundPool.soundPool!!
        dtmfSoundPool.soundPool = null
        launch { delay(3000); pool.release() }
        CsgProvider.bluetoothService.stateDispatcher.removeListener(bluetoothStateListener)
    }

    fun onCallStateChanged(state: CsgCallState) {
        when (state) {
            CsgCallState.ALERTING -> {
                when (direction) {
                    CsgCallDirection.INCOMING -> {
                        // Incoming calls ring on the ring stream in ringtone mode, looping until a
                        // later state stops feedback.
                        audioManager.mode = AudioManager.MODE_RINGTONE
                        val uri = Uri.parse(CsgUtils.getRingtoneUri())
                        playSound(uri, AudioManager.STREAM_RING)
                        // Vibrates only when VIBRATE_VOICE_ID is on and the ringer is in
                        // normal or vibrate mode.
                        if (PrivateStorage.getBoolean(PrivateKey.VIBRATE_VOICE_ID) &&
                            (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL || audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                        ) vibrator.vibrate(ringPattern, 0)
                    }

                    CsgCallDirection.OUTGOING -> {
                        // Outgoing calls loop the ringback on the voice-call stream and start SCO
                        // straight away.
                        playSound(Utils.resourceUri(R.raw.ringing), AudioManager.STREAM_VOICE_CALL)
                        CsgProvider.bluetoothService.startSco()
                    }
                }
            }

            CsgCallState.CONNECTING -> {
                // Silences ringing and vibration as soon as the call connects.
                stopFeedback()
            }

            CsgCallState.SECURING -> {
                // Loops until IN_CALL, DISCONNECTED or another sound replaces it.
                playSound(Utils.resourceUri(R.raw.securing), AudioManager.STREAM_VOICE_CALL)
            }

            CsgCallState.IN_CALL -> {
                stopFeedback()
                // isSecured is set only once focus is granted, and onInCall runs then. Until then,
                // each IN_CALL replays the chime.
                if (!isSecured) {
                    // The chime plays once, not looped, at volume 0.2.
                    playSound(
                        Utils.resourceUri(R.raw.secured),
                        AudioManager.STREAM_VOICE_CALL,
                        false,
                        0.2f
                    )
                    // Communication mode is set before focus is requested for the voice-call
                    // stream.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    if (audioFocusHelper.setAudioFocus(AudioManager.STREAM_VOICE_CALL)) {
                        isSecured = true
                        onInCall?.invoke()
                    }
                }
            }

            CsgCallState.RECONNECTING -> {
                playSound(Utils.resourceUri(R.raw.reconnecting), AudioManager.STREAM_VOICE_CALL)
            }

            CsgCallState.DISCONNECTED -> {
                stopFeedback()
            }

            else -> {}
        }
    }
}
