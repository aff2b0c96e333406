/*
 * Hosts the file-selection step of the backup import: it builds a presenter from the activity's
 * step controller and an optional preset URI, then renders the presenter's parameters on each
 * change. The parameters carry one-shot requests: a message by resource id, a message string, and
 * an intent to launch. The fragment performs each request and then sets it back to null, so a
 * later notification does not repeat it. The file name and selection flag are redrawn on every
 * change. Finishing the step is left to the presenter's finish listener.
 */
package com.soltavia.csg4.modules.import_backup.steps.file

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.import_backup.CsgImportBackupActivity
import com.prireto.sc3.utils.ArchiverUtils

class CsgImportBackupFileFragment : CsgStepFragment<CsgImportBackupFileParameters>() {

    private lateinit var parameters: CsgImportBackupFileParameters

    override fun getLayoutId(): Int = R.layout.csg_import_backup_file

    override fun createPresenter(): CsgFragmentPresenter<CsgImportBackupFileParameters> {
        // Works only when the host is CsgImportBackupActivity; any other activity makes this cast
        // throw.
        val controller = (activity as CsgImportBackupActivity).stepController
        val uri: Uri? = arguments?.getParcelable(FILE_URI)

        return CsgImportBackupFilePresenter(context!!, controller, uri)
    }

    override fun initStep() {
        // Needs configure to have run first, because parameters is lateinit.
        parameters.onFinishListener()
    }

    override fun configure(params: CsgImportBackupFileParameters) {
        this.parameters = params
        requireView().findViewById<Button>(R.id.choose_file_button).setOnClickListener {
            this.parameters.onChooseFileClick()
        }
    }

    override fun onChanged(params: CsgImportBackupFileParameters) {
        val context = context!!

        requireView().findViewById<LinearLayout>(R.id.backup_file_layout).apply {
            parameters.stepIndex?.let {
                ArchiverUtils.showMessage(context, this, it)
                this@CsgImportBackupFileFragment.parameters.stepIndex = null
            }
        }

        requireView().findViewById<LinearLayout>(R.id.backup_file_layout).apply {
            parameters.title?.let {
                ArchiverUtils.showMessage(this, it)
                this@CsgImportBackupFileFragment.parameters.title = null
            }
        }

        // start intent for choosing the file for restoring backup
        parameters.intent?.let { intent ->
            parameters.subtitle?.let {
                // Here subtitle holds the request code, so the result comes back to
                // onActivityResult; with no subtitle the intent is started without a result.
                startActivityForResult(intent, it)
                this@CsgImportBackupFileFragment.parameters.subtitle = null
            } ?: startActivity(intent)
            this@CsgImportBackupFileFragment.parameters.intent = null
        }

        requireView().findViewById<TextView>(R.id.chosen_file).text =
                params.fileName

        // The chosen-file title and its layout both follow fileSelected, so they show and hide
        // together.
        requireView().findViewById<TextView>(R.id.chosen_file_title).visibility =
                ViewGroupUtilsApi14.d(params.fileSelected)

        requireView().findViewById<RelativeLayout>(R.id.chosen_file_layout).visibility =
                ViewGroupUtilsApi14.d(params.fileSelected)
    }

    companion object {
        private const val FILE_URI = "FILE_URI"

        /**
         * Fragment factory.
         *
         * @param fileUri URI to file which should be restored.
         * @return new instance of CsgImportBackupFileFragment
         */
        fun newInstance(fileUri: Uri?) = CsgImportBackupFileFragment().apply {
            // A null fileUri is stored as well and reads back as null in createPresenter.
            arguments = Bundle().apply {
                putParcelable(FILE_URI, fileUri)
            }
        }
    }
}
