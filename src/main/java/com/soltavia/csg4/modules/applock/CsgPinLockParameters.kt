/*
 * Holds the PIN screen's state, shared by its presenter and CsgPinLockActivity: listeners for key
 * presses, flags read on each render, and live data for bullets and biometric requests.
 */
package com.soltavia.csg4.modules.applock

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.hadilq.liveevent.LiveEvent

class CsgPinLockParameters : CsgParameters<CsgPinLockParameters>() {
    /**
     * These are read on each click, so they must be assigned before the first key press or the
     * access throws.
     */
    lateinit var numberClickListener: (Int) -> Unit
    lateinit var forgotClickListener: () -> Unit
    lateinit var clearClickListener: () -> Unit

    var shouldFinish: Boolean = false
    var callReceived: Boolean = false
    var shakeKeyboard: Boolean = false
    var bullets: MutableLiveData<List<CsgBullet>> = MutableLiveData()
    val biometricEvent = LiveEvent<Pair<BiometricPrompt.PromptInfo, BiometricPrompt.AuthenticationCallback>>()
}
