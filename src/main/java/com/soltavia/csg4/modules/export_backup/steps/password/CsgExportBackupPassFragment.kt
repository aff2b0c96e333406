/*
 * Collects the backup password and its confirmation in two fields. It sends both strings to a
 * presenter that shares the activity's step controller. Each time the presenter notifies it,
 * onChanged keeps the parameters. It then sets up the fields and shows any pending error once.
 * Selecting the step focuses the first field and opens the keyboard. Submitting by the Done action
 * or by initStep hides the keyboard and passes both texts on.
 */
package com.soltavia.csg4.modules.export_backup.steps.password

import android.content.Context
import android.graphics.Typeface
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.export_backup.CsgExportBackupActivity
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.android.synthetic.main.csg_export_backup_pass.*

class CsgExportBackupPassFragment: CsgStepFragment<CsgExportBackupPassParameters>() {

    override fun getLayoutId(): Int {
        return R.layout.csg_export_backup_pass
    }

    override fun createPresenter(): CsgFragmentPresenter<CsgExportBackupPassParameters> {
        // context!! throws if the fragment is not attached when the presenter is created.
        return CsgExportBackupPassPresenter(context!!, (activity as CsgExportBackupActivity).stepController)
    }

    override fun onChanged(parameters: CsgExportBackupPassParameters) {
        this.parameters = parameters as CsgExportBackupPassParameters

        backup_pass.typeface = Typeface.DEFAULT
        backup_pass.requestFocus()

        backup_pass_confirm.typeface = Typeface.DEFAULT
        // Returns true for every action, so actions other than Done are consumed without doing
        // anything.
        backup_pass_confirm.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                initStep()
            }
            true
        }
        // Runs after the assignment above, so the stored parameters and the argument are the same
        // object.
        showError(parameters)
    }

    companion object {
        fun newInstance(): CsgExportBackupPassFragment {
            return CsgExportBackupPassFragment()
        }
    }

    private lateinit var parameters: CsgExportBackupPassParameters

    // Shows the pending error of the stored parameters once, then clears it
    private fun showError(parameters: CsgExportBackupPassParameters) {
        this.parameters.title?.let {
            ArchiverUtils.showMessage(backup_pass_layout, it)
            // Clearing the title stops a later onChanged from showing the same message again.
            this.parameters.title = null
        }
    }

    override fun onSelected() {
        if (!backup_pass.hasFocus()) {
            backup_pass.requestFocus()
        }

        // The keyboard is asked for only after the field has focus, because showSoftInput targets
        // backup_pass.
        val imm = MainApplication.appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(backup_pass, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun initStep() {
        val imm = MainApplication.appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden before submitting, so it does not stay open over the next step.
        imm.hideSoftInputFromWindow(backup_pass_confirm.windowToken, 0)

        // Null texts become empty strings, which the presenter rejects as too short.
        parameters.onFinishListener?.invoke(
            backup_pass.text?.toString() ?: "",
            backup_pass_confirm.text?.toString() ?: ""
        )
    }

}
