/*
 * Holds the get-started screen's four LiveData flags, seeded in the presenter's init and rendered
 * by the activity's observers.
 */
package com.soltavia.csg4.modules.onboarding

import androidx.lifecycle.MutableLiveData
import com.soltavia.csg4.modules.base.CsgParameters

class CsgGetStartedParameters: CsgParameters<CsgGetStartedParameters>() {
    val licenseTextVisible = MutableLiveData<Boolean>()
    val checkboxVisible = MutableLiveData<Boolean>()
    val licenseChecked = MutableLiveData<Boolean>()
    val signInEnabled = MutableLiveData<Boolean>()
}
