/*
 * Drives the file-selection step of the backup import. A file comes either from the URI passed in
 * or from a document picker opened after a storage-permission check. In both cases loadFile
 * records the file's name and URI string and notifies the fragment. When the step finishes, a
 * non-empty URI string is saved in the step controller's state under the FILE key and the
 * controller moves on. An empty one shows an invalid-file message instead.
 */
package com.soltavia.csg4.modules.import_backup.steps.file

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.import_backup.CsgImportBackupConstants
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.utils.CsgFileUtils

class CsgImportBackupFilePresenter(
        private val context: Context,
        private val stepController: CsgStepController,
        private val fileUri: Uri?
) : CsgFragmentPresenter<CsgImportBackupFileParameters>() {

    private val parameters = CsgImportBackupFileParameters()

    override fun getParameters() = parameters

    /**
     * Stays empty until loadFile runs; the finish listener treats an empty value as no file
     * chosen.
     */
    private var uriString: String = ""

    init {
        parameters.onFinishListener = {
            if (uriString.isNotEmpty()) {
                stepController.state.putString(CsgImportBackupConstants.FILE.name, uriString)
                stepController.goToNextStep()

            } else {
                parameters.title = context.getString(R.string.invalid_file)
                parameters.notifyObserver()
            }
        }

        parameters.onChooseFileClick = { onChooseFileClick() }

        // This runs before attach, so if no observer is set yet, the notify inside loadFile makes
        // no call, but the fields are already filled.
        fileUri?.let { loadFile(fileUri) }
    }

    private fun onChooseFileClick() {
        // The callback's flag picks the path: false shows the storage-denied message by resource
        // id, and true opens the picker.
        ViewGroupUtilsApi14.a(MainApplication.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) { granted: Boolean ->
            if (!granted) {
                parameters.stepIndex = R.string.permission_denied_storage
                parameters.notifyObserver()
            } else {
                // permission granted, pick file
                openFilePicker()
            }
        }
    }

    private fun openFilePicker() {
        var target = Intent(Intent.ACTION_OPEN_DOCUMENT)
        target.addCategory(Intent.CATEGORY_OPENABLE)
        target.type = "*/*"
        target = Intent.createChooser(target, "Choose file")
        parameters.intent = target
        // The request code lets the fragment start the chooser for a result and lets
        // onActivityResult recognise the reply.
        parameters.subtitle = REQUEST_FILE
        parameters.notifyObserver()
    }

    override fun attach(observer: CsgObserver<CsgImportBackupFileParameters>) {
        parameters.observer = observer
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Other request codes and cancelled picks are ignored; an OK result with no data URI shows
        // the invalid-file message.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK) {
            intent?.data?.let(this::loadFile)
                    ?: run {
                        parameters.title = context.getString(R.string.invalid_file)
                        parameters.notifyObserver()
                    }
        }
    }

    private fun loadFile(uri: Uri) {
        parameters.fileName = CsgFileUtils.getFileName(uri)
        parameters.fileSelected = true
        uriString = uri.toString()
        parameters.notifyObserver()
    }

    companion object {
        private const val REQUEST_FILE = 870
    }

}
