/*
 * Owns the parameters for the export backup stepper: the ordered step fragments and a completion
 * listener that the activity wires into its stepper. On completion it puts the step controller's
 * state into an intent for the information screen, sets the request code and notifies the
 * observer, so the activity launches that screen for a result. When a result with that code comes
 * back, it sets shouldFinish and notifies again, and the activity closes.
 */
package com.soltavia.csg4.modules.export_backup

import android.content.Context
import android.content.Intent
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.export_backup.information.CsgExportBackupInformationActivity
import com.soltavia.csg4.modules.export_backup.steps.backup_location.CsgExportBackupLocationFragment
import com.soltavia.csg4.modules.export_backup.steps.export_type.CsgExportBackupTypeFragment
import com.soltavia.csg4.modules.export_backup.steps.password.CsgExportBackupPassFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgExportBackupPresenter(private val context: Context,
                               private val stepController: CsgStepController)
    : CsgPresenter<CsgExportBackupParameters>(),
    KoinComponent,
    CoroutineScope {

    private val dispatchers: CsgDispatchers by inject()
    /**
     * dispatchers is resolved through Koin when this property is initialised, so the dispatcher
     * binding must be registered before the presenter is constructed.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()

    private val parameters: CsgExportBackupParameters =
            CsgExportBackupParameters().apply {
                // The list order is the step order the adapter shows: export type, then backup
                // location, then password.
                stepsList = listOf<CsgStepFragment<*>>(
                        CsgExportBackupTypeFragment.newInstance(),
                        CsgExportBackupLocationFragment.newInstance(),
                        CsgExportBackupPassFragment.newInstance()
                )
                completeClickListener = {
                    onComplete()
                }
            }

    override fun attach(observer: CsgObserver<CsgExportBackupParameters>) {
        parameters.observer = observer
    }

    override fun getParameters(): CsgExportBackupParameters {
        return parameters
    }

    private fun onComplete() {
        val intent = Intent(context, CsgExportBackupInformationActivity::class.java)
        // The step controller's state is passed under the name of the BACKUP_CONFIGURATION
        // constant, so the receiving screen must read it with the same key.
        intent.putExtra(CsgExportBackupConstants.BACKUP_CONFIGURATION.name, stepController.state)
        parameters.apply {
            this.intent = intent
            // With a request code set, the activity starts the screen for a result, which later
            // comes back through onStateChanged.
            resultCode = CsgExportBackupActivity.STEPPER_RESULT_NUMBER
        }
        parameters.notifyObserver()
    }

    override fun onStateChanged(requestCode: Int, resultCode: Int) {
        // Only the request code is checked; resultCode is ignored, so any result for this request,
        // including a cancel, closes the stepper.
        if (requestCode == CsgExportBackupActivity.STEPPER_RESULT_NUMBER) {
            parameters.shouldFinish = true
            parameters.notifyObserver()
        }
    }


}
