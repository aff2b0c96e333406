/*
 * Presenter for the backup-location step. It sets the shown location to the name of the downloads
 * directory and wires the finish listener to onFinish. onFinish either sends a storage-permission
 * message back to the view or saves the file name in the step controller's shared state and moves
 * to the next step.
 */
package com.soltavia.csg4.modules.export_backup.steps.backup_location

import android.Manifest
import android.content.Context
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.export_backup.CsgExportBackupConstants
import com.prireto.sc3.MainApplication

class CsgExportBackupLocationPresenter(context: Context,
                                           val stepController: CsgStepController): CsgFragmentPresenter<CsgExportBackupLocationParameters>() {
  private val parameters: CsgExportBackupLocationParameters = CsgExportBackupLocationParameters()

  init {
    parameters.location = CsgPaths.getDownloadsDir().name
    parameters.onFinishListener = ::onFinish
  }

  override fun getParameters(): CsgExportBackupLocationParameters {
    return parameters
  }

  override fun attach(observer: CsgObserver<CsgExportBackupLocationParameters>) {
    parameters.observer = observer
  }

  fun onFinish(fileName: String?) {
    ViewGroupUtilsApi14.a(MainApplication.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) { granted ->
      if (!granted) {
        parameters.stepIndex = R.string.permission_denied_storage
        parameters.notifyObserver()
      } else {
        // Saved under the FILE_NAME constant's name before advancing. fileName may be null.
        stepController.state.putString(CsgExportBackupConstants.FILE_NAME.name, fileName)
        stepController.goToNextStep()
      }
    }
  }
}
