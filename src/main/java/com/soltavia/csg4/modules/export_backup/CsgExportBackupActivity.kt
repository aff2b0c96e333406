/*
 * Hosts a stepper screen whose steps and callbacks come from the presenter's parameters, and turns
 * changes to those parameters into activity calls. The presenter is created with the same step
 * controller that bindParameters later gives the stepper layout to, so both sides work on one
 * stepper. onParametersChanged either closes the screen when shouldFinish is set, or launches a
 * pending intent, for a result when a request code is present.
 */
package com.soltavia.csg4.modules.export_backup

import android.app.Activity.RESULT_CANCELED
import androidx.appcompat.widget.Toolbar
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepAdapter
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.prireto.sc3.R
import kotlinx.android.synthetic.main.csg_export_backup.*

class CsgExportBackupActivity : CsgActivity<CsgExportBackupParameters>() {

    companion object {
        /**
         * Request code for launching the information screen; the presenter's onStateChanged
         * compares incoming results against it to decide when to close.
         */
        const val STEPPER_RESULT_NUMBER = 1030
    }

    private lateinit var parameters: CsgExportBackupParameters

    val stepController = CsgStepController()

    override fun onParametersChanged(parameters: CsgExportBackupParameters) {
        if (parameters.shouldFinish) {
            finish()
            return
        } else {
            val intent = parameters.intent
            if (intent != null) {
                // A non-null resultCode is used as the request code for startActivityForResult;
                // only when it is null does the elvis branch fall back to a plain startActivity.
                parameters.resultCode?.also {
                    startActivityForResult(intent, it)
                    parameters.resultCode = RESULT_CANCELED
                } ?: startActivity(intent)
                // Clearing the intent stops a later notification from launching the same screen a
                // second time.
                parameters.intent = null
                return
            }
        }
    }

    override fun createPresenter(): CsgPresenter<CsgExportBackupParameters> {
        return CsgExportBackupPresenter(this, stepController)
    }

    override fun getLayoutId(): Int {
        return R.layout.csg_export_backup
    }

    override fun setupViews() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title =  getString(R.string.export_backup)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationIcon(R.drawable.ic_arrow_left_white)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun createToolbar(): Toolbar {
        return findViewById(R.id.csg_basic_toolbar)
    }

    override fun bindParameters(parameters: CsgExportBackupParameters) {
        this.parameters = parameters
        stepperLayout.adapter = CsgStepAdapter(supportFragmentManager, this, parameters.stepsList)
        stepperLayout.setNextButtonEnabled(true)
        // The controller needs the live layout so the presenter can read the stepper's state when
        // the flow completes.
        stepController.stepperLayout = stepperLayout
        // The callback reads this.parameters at call time, so the listener set by the presenter is
        // the one invoked.
        ViewGroupUtilsApi14.a(stepperLayout) {
            this.parameters.completeClickListener.invoke()
        }
    }
}
