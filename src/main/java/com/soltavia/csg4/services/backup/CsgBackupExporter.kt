/*
 * Exports a backup as a password-encrypted file in the public Downloads directory, running on the
 * injected IO dispatcher under the exporter's own job. export launches performExport, which
 * creates the file, builds the DTO, turns it into JSON with Gson and hands it to saveBackup to
 * encrypt into the file. Status, progress and message resource ids are posted to backupInformation
 * throughout. Each step first checks for cancellation; a cancellation after the file exists
 * deletes it, and the job's completion handler then posts STOPPED. Other failures go through
 * reportError, which posts the message and STOPPED and may delete the file.
 */
package com.soltavia.csg4.services.backup

import android.net.Uri
import android.os.Build
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.export_backup.steps.export_type.CsgExportBackupType
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.backup.dto.CsgBackupDTO
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.utils.public_file.CsgPublicFileApi28StrategyImpl
import com.soltavia.csg4.utils.public_file.CsgPublicFileApi29StrategyImpl
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The scope's context pairs the IO dispatcher with the private job, so cancelling that job cancels
 * the launched export and makes isActive false.
 */
internal class CsgBackupExporter(private val fileName: String, private val password: String, private val exportType: CsgExportBackupType) : CoroutineScope, KoinComponent {
    private val job: CompletableJob = Job()
    private val dispatchers: CsgDispatchers by inject()
    /**
     * Reading dispatchers here resolves the Koin injection during construction rather than later.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + job

    /**
     * Every update to this object uses postValue, so it can be written from the IO thread.
     */
    val backupInformation = CsgBackupInformation()

    // <editor-fold desc="init">
    private val cryptoService: CsgCryptoService = CsgProvider.cryptoService
    /**
     * SDK 29 and above get the Api29 strategy, older devices the Api28 one; both use the same
     * directory, file name and MIME type.
     */
    private var publicFileStrategy: CsgPublicFileStrategy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        CsgPublicFileApi29StrategyImpl(CsgPublicFileStrategy.PublicDirectory.DOWNLOADS, fileName, "application/csg_backup")
    } else {
        CsgPublicFileApi28StrategyImpl(CsgPublicFileStrategy.PublicDirectory.DOWNLOADS, fileName, "application/csg_backup")
    }
    // </editor-fold>

    // <editor-fold desc="export">
    fun export() {
        // Wait 200 ms before starting the export
        launch {
            delay(200)
            // performExport does not suspend, so cancellation is only noticed at the ensureActive
            // checks between its steps.
            performExport()
        }
    }

    // Throws when the exporter's scope is no longer active
    private fun ensureActive() {
        // isActive reflects the scope's job and stays true until that job is cancelled or
        // completed.
        if (!isActive) {
            // On the JVM this is the same type as the coroutines CancellationException, so the
            // coroutine treats the throw as cancellation rather than failure.
            throw CancellationException()
        }
    }

    /**
     * beginOperation is paired with endOperation in the finally block, so it is ended on every
     * exit: early return, error or cancellation.
     */
    private fun performExport() {
        (CsgProvider.connectionController as ConnectionControllerImpl).beginOperation()
        // Decides whether a cancellation must remove the file.
        var fileCreated = false

        try {
            backupInformation.apply {

                status.postValue(CsgBackupStatus.RUNNING)
                dataProgress.postValue(0)
                mediaProgress.postValue(0)

                // **** Create export filePath
                ensureActive() //Cancellable operation
                // On failure the error is reported and null is returned, and the elvis then ends
                // the export; name clashes and invalid names pass false because no file was made.
                val filePath: Uri = try {
                    publicFileStrategy.createFile()
                } catch (ex: Exception) {
                    when (ex) {
                        is CsgPublicFileStrategy.CsgFileAlreadyExistsException -> reportError(R.string.file_name_already_exists, "File name already exists", ex, false)
                        is CsgPublicFileStrategy.CsgInvalidFileNameException -> reportError(R.string.invalid_file_name, "Invalid file name", ex, false)
                        else -> reportError(R.string.backup_export_failed, "Error creating file", ex, true)
                    }
                    null
                } ?: return
                fileCreated = true

                // **** Make DTO
                ensureActive() //Cancellable operation
                val backupDTO: CsgBackupDTO = try {
                    // Inside apply, this is backupInformation, so the creator can update its
                    // counts and progress.
                    CsgBackupDTOCreator(this, exportType).create()
                } catch (ex: Exception) {
                    reportError(R.string.failed_load_database, "Error fetching data from db", ex, true)
                    null
                } ?: return

                // **** DTO to JSON
                ensureActive() //Cancellable operation
                val json: String = try {
                    // Posted inside the try, so the message is set before serialization starts.
                    backupInformation.message.postValue(R.string.preparing_data)
                    Gson().toJson(backupDTO)
                } catch (ex: Exception) {
                    reportError(R.string.failed_save_data, "Error when converting CsgBackupDTO to json", ex, true)
                    null
                } ?: return

                // **** Save and encrypt JSON
                saveBackup(json, password)
            }
        } catch (ex: CancellationException) {
            // Only cancellation is handled here; other failures delete the file through
            // reportError's flag.
            if (fileCreated) {
                publicFileStrategy.delete()
            }
            // Rethrowing lets the coroutine finish as cancelled instead of completing normally.
            throw ex
        } finally {
            (CsgProvider.connectionController as ConnectionControllerImpl).endOperation()
        }
    }

    private fun saveBackup(json: String, password: String) {
        ensureActive() //Cancellable operation
        try {
            backupInformation.message.postValue(R.string.saving_data)
            // The stream is closed by use even when encryption throws; the cast requires it to be
            // a FileOutputStream.
            val fileStream = publicFileStrategy.openOutputStream()
            fileStream.use {
                // Kotlin encodes the JSON as UTF-8 here.
                ByteArrayInputStream(json.toByteArray()).use { jsonStream ->
                    cryptoService.encrypt(jsonStream, fileStream as FileOutputStream, password)
                }
            }
            // COMPLETED is posted only after both streams are closed.
            backupInformation.status.postValue(CsgBackupStatus.COMPLETED)
            backupInformation.message.postValue(R.string.backup_exported)
        } catch (ex: Exception) {
            reportError(R.string.failed_save_data, "Error encrypting/saving backup", ex, true)
        }
    }
    // </editor-fold>

    // <editor-fold desc="job">
    init {
        // The handler runs once the job finishes, but it posts STOPPED and zeroed progress only
        // when the job was cancelled.
        job.invokeOnCompletion { exception ->
            if (exception is CancellationException) {
                backupInformation.apply {
                    status.postValue(CsgBackupStatus.STOPPED)
                    message.postValue(R.string.export_canceled)
                    dataProgress.postValue(0)
                    mediaProgress.postValue(0)
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="error handling">
    private fun reportError(errorMessage: Int, logMessage: String, ex: Exception, deleteFile: Boolean) {
        // If the job is already cancelled this throws, so the error is not posted and
        // performExport's cancellation handling runs instead.
        ensureActive() //Cancellable operation
        ex.apply {
            ViewGroupUtilsApi14.a(this)
            ViewGroupUtilsApi14.a(this@CsgBackupExporter, logMessage, this)
        }

        backupInformation.apply {
            message.postValue(errorMessage)
            status.postValue(CsgBackupStatus.STOPPED)
        }
        // Delete is requested only for errors that happen after the file could exist.
        if (deleteFile) {
            publicFileStrategy.delete()
        }
    }
    // </editor-fold>
}
