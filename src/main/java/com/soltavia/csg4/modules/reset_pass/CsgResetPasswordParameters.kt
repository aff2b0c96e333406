/*
 * Holds the reset-password dialog's observable state: field values, per-field error texts, the
 * private-server and loading flags (all starting false), and a dismiss event delivered through
 * LiveEvent.
 */
package com.soltavia.csg4.modules.reset_pass

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.hadilq.liveevent.LiveEvent

class CsgResetPasswordParameters : CsgParameters<CsgResetPasswordParameters>() {
    val email = MutableLiveData<String>()
    val password = MutableLiveData<String>()

    val emailError = MutableLiveData<String>()
    val serverError = MutableLiveData<String>()

    val inputEnabled = MutableLiveData<Boolean>(false)
    val infoIconVisible = MutableLiveData<Boolean>(false)

    val isLoading = MutableLiveData<Boolean>(false)

    val dismissEvent = LiveEvent<Unit>()
}
