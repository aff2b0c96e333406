/*
 * Shows the backup content choice as a radio group. It hands the choice to a presenter that shares
 * the host activity's step controller. The presenter's parameters reach onChanged, which keeps
 * them. initStep then passes the checked button id to their finish listener.
 */
package com.soltavia.csg4.modules.export_backup.steps.export_type

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import kotlinx.android.synthetic.main.csg_export_backup_type.*

class CsgExportBackupTypeFragment : CsgStepFragment<CsgExportBackupTypeParameters>() {

    override fun getLayoutId(): Int {
        return R.layout.csg_export_backup_type
    }

    override fun createPresenter(): CsgFragmentPresenter<CsgExportBackupTypeParameters> {
        // The host must be a CsgExportBackupActivity, or this cast throws ClassCastException.
        return CsgExportBackupTypePresenter((activity as CsgExportBackupActivity).stepController)
    }

    override fun onChanged(parameters: CsgExportBackupTypeParameters) {
        this.parameters = parameters as CsgExportBackupTypeParameters
    }

    companion object {
        fun newInstance(): CsgExportBackupTypeFragment {
            return CsgExportBackupTypeFragment()
        }
    }

    // Set only in onChanged, so calling initStep before the first onChanged throws
    // UninitializedPropertyAccessException.
    private lateinit var parameters: CsgExportBackupTypeParameters

    override fun initStep() {
        // If nothing is checked, the id is -1, and the presenter then records contacts and
        // messages.
        parameters.onFinishListener?.invoke(radio_group.checkedRadioButtonId)
    }

}
