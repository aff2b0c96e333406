/*
 * Fragment for the backup-location step of the export stepper. It builds its presenter from the
 * host activity's step controller and re-renders on each parameters update. When the step
 * completes, it passes the typed backup name to the presenter's finish listener. One-shot fields
 * in the parameters (a resource message, a text message and an intent) are acted on once and then
 * cleared.
 */
package com.soltavia.csg4.modules.export_backup.steps.backup_location

import android.app.Activity.RESULT_CANCELED
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.android.synthetic.main.csg_export_backup_location.*

class CsgExportBackupLocationFragment: CsgStepFragment<CsgExportBackupLocationParameters>() {
    lateinit var parameters: CsgExportBackupLocationParameters

    override fun createPresenter(): CsgFragmentPresenter<CsgExportBackupLocationParameters> {
        // Throws ClassCastException if any other activity hosts this fragment. context!! throws if
        // the fragment is not attached.
        val stepController = (activity as CsgExportBackupActivity).stepController
        return CsgExportBackupLocationPresenter(context!!, stepController)
    }

    override fun initStep() {
        // onChanged must have run first, because parameters is lateinit. The text may be null and
        // is passed on unchanged.
        parameters.onFinishListener.invoke(backup_name.text?.toString())
    }

    override fun onChanged(parameters: CsgExportBackupLocationParameters) {
        this.parameters = parameters
        bindParameters(parameters)
    }

    fun bindParameters(parameters: CsgExportBackupLocationParameters) {
        val context = context!!
        val card = backup_location_layout
        val params = this.parameters

        // stepIndex is used as a string resource id for a message. It is cleared after showing, so
        // a later update does not show the message again.
        params.stepIndex?.let {
            val valueRes = it
            ArchiverUtils.showMessage(context, card, valueRes)
            params.stepIndex = null
        }

        params.title?.let {
            val valueMessage = it
            ArchiverUtils.showMessage(card, valueMessage)
            params.title = null
        }

        params.intent?.let {
            val intent = it
            val requestCode = params.resultCode
            // A non-null resultCode becomes the request code for startActivityForResult. Without
            // one, the intent is started plainly.
            if (requestCode != null) {
                this.startActivityForResult(intent, requestCode)
                params.resultCode = RESULT_CANCELED
            } else {
                this.startActivity(intent)
            }

            params.intent = null
        }

        chosen_location.text = parameters.location
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.csg_export_backup_location
    }

    companion object {
        fun newInstance() = CsgExportBackupLocationFragment()
    }
}
