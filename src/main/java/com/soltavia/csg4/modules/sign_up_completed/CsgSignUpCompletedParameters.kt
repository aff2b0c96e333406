package com.soltavia.csg4.modules.sign_up_completed

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters

/**
 * email starts as the account from the launching intent, which may be null.
 */
class CsgSignUpCompletedParameters(account: String?) : CsgParameters<CsgSignUpCompletedParameters>() {
    val email = MutableLiveData<String?>(account)
    /** The request code of the next intent started for a result; null starts it plainly. */
    var requestCode: Int? = null
}
