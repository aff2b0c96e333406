/*
 * Runs the password step of the backup import stepper. createPresenter wires a presenter to the
 * host activity's step controller. The fragment then gets that presenter's parameters through
 * onChanged, which stores them and shows any pending message once. onSelected focuses the field
 * and raises the keyboard. initStep reads the typed text, hides the keyboard and hands the
 * password to parameters.onFinishListener, so onChanged must have run before initStep.
 */
package com.soltavia.csg4.modules.import_backup.steps.password

import android.content.Context
import android.graphics.Typeface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgImportBackupPassFragment : CsgStepFragment<CsgImportBackupPassParameters>() {

    override fun createPresenter(): CsgFragmentPresenter<CsgImportBackupPassParameters> {
        // The cast requires the host to be CsgImportBackupActivity; any other host throws
        // ClassCastException here.
        val stepController = (this.activity as CsgImportBackupActivity).stepController
        return CsgImportBackupPassPresenter(
            this.context!!,
            stepController
        )
    }

    override fun initStep() {
        // Null text becomes an empty string, so the presenter's empty check still rejects it.
        val password = requireView().findViewById<EditText>(R.id.backup_pass).text?.toString() ?: ""
        val input = requireView().findViewById<EditText>(R.id.backup_pass)

        val imm = MainApplication.appContext
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)

        // The listener decides whether to advance or to send back a prompt through onChanged.
        parameters.onFinishListener(password)
    }


    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_import_backup_pass

    override fun onChanged(params: CsgImportBackupPassParameters) {
        this.parameters = params
        requireView().findViewById<EditText>(R.id.backup_pass).typeface = Typeface.DEFAULT
        showParameterMessage(params)
    }

    override fun onSelected() {

        val input = requireView().findViewById<EditText>(R.id.backup_pass)

        if (!input.hasFocus()) input.requestFocus()

        val imm = MainApplication.appContext
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun showParameterMessage(params: CsgImportBackupPassParameters) {
        val inputContainer = requireView().findViewById<LinearLayout>(R.id.backup_pass_layout)

        // The field read here is the same object onChanged just stored, not the argument.
        if (this.parameters.title != null) {
            ArchiverUtils.showMessage(inputContainer, this.parameters.title!!)
            // Clearing the title means a later notification without a new title shows nothing
            // again.
            this.parameters.title = null
        }
    }

    /**
     * Reading this before onChanged assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var parameters : CsgImportBackupPassParameters

    companion object {
        fun newInstance(): CsgImportBackupPassFragment {
            return CsgImportBackupPassFragment()
        }
    }
}
