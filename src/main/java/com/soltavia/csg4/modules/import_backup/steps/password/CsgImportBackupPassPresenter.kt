/*
 * Presenter for the password step. It owns a single parameters object, points its finish callback
 * at onFinish and makes the attached fragment its observer. An empty password goes back to the
 * fragment as a prompt, and any other password moves the stepper on.
 */
package com.soltavia.csg4.modules.import_backup.steps.password

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.import_backup.CsgImportBackupConstants

class CsgImportBackupPassPresenter(private val context: Context, private val stepController : CsgStepController) : CsgFragmentPresenter<CsgImportBackupPassParameters>() {
    private val parameters = CsgImportBackupPassParameters()

    override fun getParameters() = parameters

    init {
        parameters.onFinishListener = this::onFinish
    }

    override fun attach(observer: CsgObserver<CsgImportBackupPassParameters>) {
        this.parameters.observer = observer
    }

    /**
     * An empty string sets a localized prompt as title and notifies the fragment, which shows it
     * once. Otherwise the password goes into the shared step state under the PASSWORD key's name
     * before advancing, so later steps can read it.
     */
    fun onFinish(password: String) {
        if(password.isEmpty()) {
            parameters.title = context.getString(R.string.please_enter_password)
            parameters.notifyObserver()
        }
        else {
            this.stepController.state.putString(CsgImportBackupConstants.PASSWORD.name, password)
            this.stepController.goToNextStep()
        }
    }
}
