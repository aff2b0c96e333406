package com.soltavia.csg4.modules.sign_in.mic_permission

import com.hadilq.liveevent.LiveEvent
import com.soltavia.csg4.modules.base.CsgParameters

/** finishEvent closes the screen once the microphone may be used. */
class CsgMicPermissionParameters : CsgParameters<CsgMicPermissionParameters>() {
    val finishEvent = LiveEvent<Unit>()
}
