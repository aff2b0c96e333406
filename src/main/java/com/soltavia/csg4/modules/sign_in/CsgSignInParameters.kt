/*
 * Holds the state the sign-in presenter and activity share: LiveData values the screen observes
 * and renders, plus LiveEvent streams for one-shot reset and toast notifications.
 */
package com.soltavia.csg4.modules.sign_in

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.hadilq.liveevent.LiveEvent

class CsgSignInParameters : CsgParameters<CsgSignInParameters>() {

    var hasLoaded = false
    val loading = MutableLiveData(false)
    val signInEnabled = MutableLiveData(false)
    val formEnabled = MutableLiveData(false)
    /**
     * 0 hides the keyboard; 1, 2 and higher values pick which field takes focus.
     */
    var focusTarget = MutableLiveData(0)
    val usernameValue = MutableLiveData("")
    val passwordValue = MutableLiveData("")
    val serverUrlValue = MutableLiveData("")
    val usernameError = MutableLiveData<String>()
    val passwordError = MutableLiveData<String>()
    val serverUrlError = MutableLiveData<String>()
    val toastMessageEvent = LiveEvent<String>()
    val resetEvent = LiveEvent<Unit>()
}
