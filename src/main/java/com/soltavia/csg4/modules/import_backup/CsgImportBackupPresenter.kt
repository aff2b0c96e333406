/*
 * Builds the two import steps, file first and then password, and handles their completion. On
 * completion it stores the step controller's state in an intent for the backup information screen
 * and asks the activity to start it with request code 1020. That result returns through
 * onStateChanged: OK requests finishing and cancel sets a retry-password message. Every change
 * reaches the activity only through notifyObserver on the one parameters object.
 */
package com.soltavia.csg4.modules.import_backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.stepper.CsgStepController
import com.soltavia.csg4.modules.base.stepper.CsgStepFragment
import com.soltavia.csg4.modules.import_backup.information.CsgImportBackupInformationActivity
import com.soltavia.csg4.modules.import_backup.steps.file.CsgImportBackupFileFragment
import com.soltavia.csg4.modules.import_backup.steps.password.CsgImportBackupPassFragment

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgImportBackupPresenter(private val context: Context, private val stepController: CsgStepController, private val backupUri: Uri?) : CsgPresenter<CsgImportBackupParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()

    /**
     * Reading dispatchers here resolves the Koin injection while the presenter is being
     * constructed.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()

    private val parameters = CsgImportBackupParameters()

    override fun getParameters() = parameters

    init {
        // The stepper shows the steps in list order, and only the file step receives backupUri.
        val steps = listOf<CsgStepFragment<*>>(CsgImportBackupFileFragment.newInstance(backupUri), CsgImportBackupPassFragment.newInstance())
        parameters.stepsList = steps
        parameters.completeClickListener = ::onComplete
    }

    private fun onComplete() {
        val intent = Intent(context, CsgImportBackupInformationActivity::class.java)
        // The extra is keyed by the constant's name, so the information screen must read it with
        // that same key.
        intent.putExtra(CsgImportBackupConstants.BACKUP_CONFIGURATION.name, stepController.state)

        parameters.intent = intent
        // onStateChanged matches on 1020, and the activity clears this field after starting the
        // intent.
        parameters.subtitle = 1020
        parameters.notifyObserver()
    }

    override fun attach(observer: CsgObserver<CsgImportBackupParameters>) {
        parameters.observer = observer
    }

    /**
     * Other request codes and result codes leave parameters unchanged and send no notification.
     */
    override fun onStateChanged(requestCode: Int, resultCode: Int) {
        when (requestCode) {
            // Result of the backup information screen started by onComplete
            1020 -> {
                if (resultCode == Activity.RESULT_OK) {
                    parameters.finishRequested = true
                    parameters.notifyObserver()
                }

                if (resultCode == Activity.RESULT_CANCELED) {
                    parameters.title = context.getString(R.string.try_password)
                    parameters.notifyObserver()
                }
            }
        }
    }
}
