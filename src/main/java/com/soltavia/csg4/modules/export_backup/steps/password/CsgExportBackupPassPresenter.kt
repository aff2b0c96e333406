/*
 * Checks the password pair sent by the password fragment. On failure, it puts a message in the
 * shared parameters and notifies the observer. On success, it stores the password in the step
 * controller state and advances. Checks run in order, so only the first failing rule produces a
 * message.
 */
package com.soltavia.csg4.modules.export_backup.steps.password

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants

class CsgExportBackupPassPresenter(private val context: Context, private val stepController: CsgStepController)
    : CsgFragmentPresenter<CsgExportBackupPassParameters>() {

    private val parameters = CsgExportBackupPassParameters().apply {
        onFinishListener = { password, passwordConfirm ->
            submitPassword(password, passwordConfirm)
        }
    }

    override fun attach(observer: CsgObserver<CsgExportBackupPassParameters>) {
        parameters.observer = observer
    }

    override fun getParameters(): CsgExportBackupPassParameters {
        return parameters
    }

    private fun submitPassword(password: String, passwordConfirm: String) {
        // Length is checked before matching, so "abc" with confirmation "xyz" reports invalid
        // rather than different; six characters such as "abc123" pass.
        if(password.isEmpty() || password.length < 6) {
            parameters.title = context.getString(R.string.invalid_export_password)
            // The attached observer receives the parameters with the title set, and the fragment's
            // onChanged shows and clears it.
            parameters.notifyObserver()
            return
        }

        if(password != passwordConfirm) {
            parameters.title = context.getString(R.string.passwords_differ)
            parameters.notifyObserver()
            return
        }

        // Stored as plain text under the PASSWORD key before advancing, so the next step can read
        // it.
        stepController.state.putString(CsgExportBackupConstants.PASSWORD.name, password)
        stepController.goToNextStep()
    }
}
