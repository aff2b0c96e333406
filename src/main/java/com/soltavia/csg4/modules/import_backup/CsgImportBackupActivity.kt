/*
 * Hosts the backup-import stepper screen and shows whatever the presenter publishes in its
 * parameters object. bindParameters puts the step fragments into the StepperLayout and hands that
 * layout to the shared step controller. onParametersChanged handles later updates by finishing the
 * screen, launching a pending intent or showing a message. Each one-time field is cleared once
 * handled, so a later notification does not repeat it.
 */
package com.soltavia.csg4.modules.import_backup

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.stepper.CsgStepAdapter
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.stepstone.stepper.StepperLayout

class CsgImportBackupActivity : CsgActivity<CsgImportBackupParameters>() {

    /**
     * The same instance goes to the presenter in createPresenter, so the presenter reads step
     * state from the layout assigned in bindParameters.
     */
    val stepController = CsgStepController()

    private lateinit var parameters: CsgImportBackupParameters

    override fun getLayoutId() = com.cellcrypt.voicecypherultra.R.layout.csg_import_backup

    override fun createToolbar() = findViewById<Toolbar>(R.id.csg_basic_toolbar)

    /**
     * intent.data may be null and is passed on unchanged as the backup URI.
     */
    override fun createPresenter() = CsgImportBackupPresenter(this, stepController, intent.data)

    override fun setupViews() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title = getString(com.cellcrypt.voicecypherultra.R.string.import_backup)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationIcon(com.cellcrypt.voicecypherultra.R.drawable.ic_arrow_left_white)
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun bindParameters(parameters: CsgImportBackupParameters) {
        this.parameters = parameters
        findViewById<StepperLayout>(R.id.stepperLayout).adapter = CsgStepAdapter(supportFragmentManager, this, parameters.stepsList)
        findViewById<StepperLayout>(R.id.stepperLayout).setNextButtonEnabled(true)

        stepController.stepperLayout = findViewById(R.id.stepperLayout)

        // Runs the complete listener when the last step is completed
        ViewGroupUtilsApi14.a(findViewById<StepperLayout>(R.id.stepperLayout)) { this.parameters.completeClickListener() }
    }

    /**
     * A finish request takes priority, and the early return skips any pending intent or message.
     */
    override fun onParametersChanged(parameters: CsgImportBackupParameters) {
        if (parameters.finishRequested) {
            finish()

            return
        }

        parameters.intent?.let {
            // subtitle is used as a request code here: when it is set, for example to 1020, the
            // intent starts for a result; otherwise it starts as a plain activity.
            parameters.subtitle?.let { requestCode ->
                startActivityForResult(it, requestCode)
                parameters.subtitle = null
            } ?: startActivity(it)
            parameters.intent = null
        }
        // title is shown as a message inside this coordinator layout and then cleared.
        val layout = findViewById<CoordinatorLayout>(R.id.import_steps_layout)
        parameters.title?.let {
            ArchiverUtils.showMessage(layout, it)
            parameters.title = null
        }
    }
}
