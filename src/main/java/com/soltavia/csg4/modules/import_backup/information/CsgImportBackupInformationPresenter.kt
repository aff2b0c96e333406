/*
 * Runs a backup import from a URI with a password and exposes its live progress to the screen
 * through one parameters object. The constructor first wires each importer LiveData (progress
 * counters, status, messages) into the parameters and derives visibility flags from them. It then
 * starts the import, so the import begins as soon as the presenter is created. Cancel stops the
 * importer's job, and acknowledge publishes the importer's ready value as the finish event.
 */
package com.soltavia.csg4.modules.import_backup.information

import android.content.Context
import android.net.Uri
import androidx.lifecycle.Transformations
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.backup.CsgBackupImporter
import com.soltavia.csg4.services.backup.CsgBackupStatus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgImportBackupInformationPresenter(
        context: Context,
        private val uri: Uri,
        private val password: String
) : CsgPresenter<CsgImportBackupInformationParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers = inject<CsgDispatchers>()
    /**
     * Coroutines of this scope run on the injected io dispatcher under a Job created for this
     * presenter alone.
     */
    override val coroutineContext: CoroutineContext = dispatchers.value.io + Job()

    private val parameters = CsgImportBackupInformationParameters()

    override fun getParameters() = parameters

    private val importer = CsgBackupImporter()

    init {
        parameters.cancelClickListener = { importer.job.cancel() }

        parameters.ackClickListener = { parameters.finishEvent.value = importer.information.ready }

        // information initialisation
        parameters.contactsExported = importer.information.dataProgress
        // The failed-count rows show only for a count above zero: a count of 3 maps to true and 0
        // maps to false.
        parameters.contactsFailedVisible = Transformations.map(importer.information.settingsProgress) { it > 0 }
        parameters.contactsFailed = importer.information.settingsProgress
        parameters.messagesExported = importer.information.mediaProgress
        parameters.messagesFailedVisible = Transformations.map(importer.information.totalProgress) { it > 0 }
        parameters.messagesFailed = importer.information.totalProgress
        parameters.status = importer.information.status
        parameters.statusMessages = importer.information.message

        // button visibility initialisation
        parameters.cancelVisible = Transformations.map(importer.information.status) { it == CsgBackupStatus.RUNNING }
        parameters.ackVisible = Transformations.map(importer.information.status) { it != CsgBackupStatus.RUNNING }

        // start backup import
        importer.import(uri, password)
    }

    override fun attach(observer: CsgObserver<CsgImportBackupInformationParameters>) {
        parameters.observer = observer
    }

}
