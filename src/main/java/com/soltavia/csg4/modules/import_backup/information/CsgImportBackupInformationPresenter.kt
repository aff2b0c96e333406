package com.soltavia.csg4.modules.import_backup.information

import android.content.Context
import android.net.Uri
import androidx.lifecycle.Transformations
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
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
) : CsgPresenter(), CoroutineScope, KoinComponent {

    private val dispatchers = inject<CsgDispatchers>()
    /**
     * Work runs on the IO dispatcher with a Job of its own, so this scope can be cancelled as a
     * unit.
     */
    override val coroutineContext: CoroutineContext = dispatchers.value.io + Job()

    override val parameters = CsgImportBackupInformationParameters()

    private val importer = CsgBackupImporter()

    init {
        // Cancel stops only the importer's job, not this presenter's scope.
        parameters.onCancel = { importer.job.cancel() }

        // The finish event carries whether the importer reports its information as ready.
        parameters.onFinished = { parameters.finishEvent.invoke(importer.information.ready) }

        // information initialisation
        parameters.importedContacts = importer.information.importedContacts
        // True once at least one contact failed; zero keeps the failure count hidden.
        parameters.hasFailedContacts = Transformations.map(importer.information.failedContacts) { it > 0 }
        parameters.failedContacts = importer.information.failedContacts
        parameters.importedMessages = importer.information.importedMessages
        parameters.hasFailedMessages = Transformations.map(importer.information.failedMessages) { it > 0 }
        parameters.failedMessages = importer.information.failedMessages
        parameters.phase = importer.information.status
        parameters.progress = importer.information.progress

        // button visibility initialisation
        parameters.btLeftVisibility = Transformations.map(importer.information.status) { it == CsgBackupStatus.RUNNING }
        parameters.btRightVisibility = Transformations.map(importer.information.status) { it != CsgBackupStatus.RUNNING }

        // start backup import
        importer.startImport(uri, password)
    }

    override fun attach(observer: CsgObserver<CsgParameters<*>>) {
        parameters.setObserver(observer)
    }

}
