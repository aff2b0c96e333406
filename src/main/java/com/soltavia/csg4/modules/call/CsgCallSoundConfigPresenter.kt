package com.soltavia.csg4.modules.call

import com.soltavia.csg4.services.call.CallImpl
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.prireto.sc3.bluetooth.BluetoothService
import com.prireto.sc3.bluetooth.BluetoothState
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The presenter for the sound configuration view.
 * @param call the call used to bind the listener for any sound output updates.
 */
class CsgCallSoundConfigPresenter(val call: CsgCall) : KoinComponent {

    val parameters = CsgCallSoundConfigParameters()

    private val bluetoothService: BluetoothService by inject()

    /**
     * Stored as a single function reference, so one stable listener instance is registered in
     * init.
     */
    val soundListener = ::updateUiAccordingToSoundOutput

    init {
        (call as CallImpl).audioController.soundOutputManager.registerListener(soundListener)
        // Shows the current output immediately instead of waiting for the first listener callback.
        updateUiAccordingToSoundOutput((call as CallImpl).soundOutput)
        parameters.isMicMuted.postValue((call as CallImpl).isMuted)
    }

    /**
     * Returns if the Bluetooth is available or not.
     */
    fun isBluetoothAvailable() = bluetoothService.state != BluetoothState.UNAVAILABLE

    fun selectSoundOutput(type: CsgSoundOutputType) {
        (call as CallImpl).audioController.soundOutputManager.selectSoundOutput(type)
        // Updates the UI right away with the requested type rather than waiting for the manager's
        // callback.
        updateUiAccordingToSoundOutput(type)
    }

    /**
     * Updates the UI according to the sound configuration.
     */
    private fun updateUiAccordingToSoundOutput(soundOutput: CsgSoundOutputType) {
        val noBt = !isBluetoothAvailable()
        // Without Bluetooth the UI always shows LOUDSPEAKER, whatever output was requested.
        val allowedSoundOutput = if (noBt) CsgSoundOutputType.LOUDSPEAKER else soundOutput
        parameters.outputType.postValue(allowedSoundOutput)
        // True whenever the loudspeaker is the output in use.
        parameters.loudspeakerActive.postValue(soundOutput == CsgSoundOutputType.LOUDSPEAKER)
    }
}
