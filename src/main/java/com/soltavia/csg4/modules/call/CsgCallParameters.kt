/*
 * Holds the state of a call screen together with the sound configuration parameters it is built
 * with. Plain properties carry text and flags, MutableLiveData fields carry values that observers
 * follow as they change, and LiveEvent fields carry one-off signals for security info, dismissal
 * and a call.
 */
package com.soltavia.csg4.modules.call

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.call.CsgCall
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.hadilq.liveevent.LiveEvent

/**
 * Parameters of a call UI.
 */
class CsgCallParameters(val soundConfigParameters: CsgCallSoundConfigParameters) :
    CsgParameters<CsgCallParameters>() {

    var title2: String = ""

    var subtitle2: String = ""

    var durationText: String = ""

    var statusText = MutableLiveData("")

    val securityInfoValue = MutableLiveData<CsgCallSecurityInfoValue>()

    val securityInfoEvent = LiveEvent<CsgSecurityInfo>()

    val dismissEvent = LiveEvent<Unit>()

    val callEvent = LiveEvent<CsgCall>()

    @JvmField
    var isVideoEnabled: Boolean = false

    var isMuted = true

    var remoteName: String? = null

    var sessionKey: ByteArray? = null

    @JvmField
    var isActive = false

    var requestCode: Int? = null
}
