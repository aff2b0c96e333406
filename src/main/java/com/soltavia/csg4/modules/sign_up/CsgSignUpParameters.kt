/*
 * Holds the sign-up screen's state, which the activity reaches through its presenter. The plain
 * fields are redrawn on each onParametersChanged, while the LiveData values are observed directly
 * by the activity.
 */
package com.soltavia.csg4.modules.sign_up

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.hadilq.liveevent.LiveEvent

class CsgSignUpParameters : CsgParameters<CsgSignUpParameters>() {
    /**
     * Both listeners are lateinit and must be assigned before bindParameters reads them, or an
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var signUpClickListener: (String, String, String, String, String, String) -> Unit
    lateinit var editTextChangeListener: (Int, String) -> Unit
    var finishEvent = LiveEvent<Unit>()
    var shouldHideKeyboard = false
    var inputsEnabled = true

    val privateServerVisible = MutableLiveData<Boolean>(false)
    val privateServerEnabled = MutableLiveData<Boolean>(false)

    var firstName: String = ""
    var lastName: String = ""
    var account: String = ""
    var password: String = ""
    var verifyPassword: String = ""
    var privateServer: String = ""

    val firstNameError = MutableLiveData<String?>()
    val lastNameError = MutableLiveData<String?>()
    val accountError = MutableLiveData<String?>()
    val passwordError = MutableLiveData<String?>()
    val verifyPasswordError = MutableLiveData<String?>()
    val privateServerError = MutableLiveData<String?>()
}
