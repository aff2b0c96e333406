/*
 * Turns the radio button id chosen in the type step into a stored export option, then advances the
 * stepper. The fragment gets the listener through getParameters. The finish listener writes to the
 * shared step controller state and then moves to the next step.
 */
package com.soltavia.csg4.modules.export_backup.steps.export_type

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants

class CsgExportBackupTypePresenter(private val stepController: CsgStepController) :
    CsgFragmentPresenter<CsgExportBackupTypeParameters>() {

    /**
     * Built once for each presenter; the listener captures stepController, so later steps read the
     * same state.
     */
    private val parameters = CsgExportBackupTypeParameters().apply {
        onFinishListener = { option ->
            stepController.state
                .putString(CsgExportBackupConstants.EXPORT_OPTION.name, if (option == R.id.contacts_only) {
                    CsgExportBackupType.CONTACTS_ONLY.name
                } else {
                    CsgExportBackupType.CONTACTS_AND_MESSAGES.name
                })
            stepController.goToNextStep()
        }
    }

    override fun attach(observer: CsgObserver<CsgExportBackupTypeParameters>) {
        // Only stores the observer; nothing is notified here.
        parameters.observer = observer
    }

    override fun getParameters(): CsgExportBackupTypeParameters {
        return parameters
    }

}
