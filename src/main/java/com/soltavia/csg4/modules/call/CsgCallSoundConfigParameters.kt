package com.soltavia.csg4.modules.call

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.hadilq.liveevent.LiveEvent

/**
 * Parameters of the sound configuration view.
 */
class CsgCallSoundConfigParameters {

    /**
     * LiveEvent delivers each reset once, while the MutableLiveData fields replay their latest
     * value to new observers.
     */
    val resetEvent = LiveEvent<Unit>()

    val outputType = MutableLiveData<CsgSoundOutputType>()

    val loudspeakerActive = MutableLiveData<Boolean>()

    val isMicMuted = MutableLiveData<Boolean>()

    /** Asks the screen to offer the sound outputs. */
    val soundOutputEvent = LiveEvent<Unit>()
}
