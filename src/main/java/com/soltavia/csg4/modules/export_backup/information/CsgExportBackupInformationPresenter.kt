/*
 * Sets up and immediately starts a backup export, then shows its progress through a single
 * parameters object. The constructor builds the output file name and creates the exporter with it.
 * It copies the exporter's progress, status and message LiveData into the parameters, mapping some
 * to visibility flags, and then calls export. The cancel button cancels the exporter's coroutine
 * context, and the acknowledge button fires the close event.
 */
package com.soltavia.csg4.modules.export_backup.information

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.Transformations
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.export_backup.steps.export_type.CsgExportBackupType
import com.soltavia.csg4.services.backup.CsgBackupExporter
import com.soltavia.csg4.services.backup.CsgBackupStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

class CsgExportBackupInformationPresenter(private val context: Context,
                                           private val type: CsgExportBackupType,
                                           private val pass: String,
                                           private val fileName: String?): CsgPresenter<CsgExportBackupInformationParameters>(), CoroutineScope, KoinComponent {
  private val dispatchers: CsgDispatchers by inject()

  /**
   * Combines the main dispatcher with a new Job, so coroutines launched in this scope run on the
   * main dispatcher under one parent Job.
   */
  override val coroutineContext: CoroutineContext = dispatchers.main + Job()

  private val parameters: CsgExportBackupInformationParameters = CsgExportBackupInformationParameters()
  /**
   * Properties are initialized in declaration order, so the name has to be built here, before the
   * exporter below reads it. buildFileName uses only constructor parameters, which are already set
   * at this point.
   */
  private val exportFileName = buildFileName()
  private val exporter = CsgBackupExporter(exportFileName, pass, type)

  init {
    parameters.fileName = exportFileName
    parameters.cancelClickListener = ::cancelExport
    parameters.ackClickListener = ::acknowledgeExport

    val information = exporter.backupInformation
    parameters.contactsExported = information.dataProgress
    parameters.contactsFailedVisible = Transformations.map(information.settingsProgress) { it > 0 }
    parameters.contactsFailed = information.settingsProgress

    parameters.messagesExported = information.mediaProgress
    parameters.messagesFailedVisible = Transformations.map(information.totalProgress) { it > 0 }
    parameters.messagesFailed = information.totalProgress

    parameters.status = information.status
    parameters.statusMessages = information.message
    // The cancel and acknowledge flags are complementary: cancel shows only while the status is
    // RUNNING, and acknowledge shows in every other status.
    parameters.cancelVisible = Transformations.map(information.status) { it == CsgBackupStatus.RUNNING }
    parameters.ackVisible = Transformations.map(exporter.backupInformation.status) { it != CsgBackupStatus.RUNNING }

    // Called last, once every listener and LiveData above has been assigned.
    exporter.export()
  }

  /**
   * A null or empty fileName gives the prefix string, then the current time in the resource's date
   * pattern, then ".scm". A fileName of "daily" gives "daily.scm". Locale.US keeps the date text
   * the same whatever the device locale is.
   */
  fun buildFileName(): String {
    val formatter = SimpleDateFormat(context.getString(R.string.backup_format), Locale.US)
    return if (TextUtils.isEmpty(fileName)) {
      context.getString(R.string.export_file_prefix) + formatter.format(Date()) + ".scm"
    } else {
      fileName + ".scm"
    }
  }

  private fun cancelExport() {
    exporter.coroutineContext.cancel()
  }

  private fun acknowledgeExport() {
    parameters.closeEvent.value = Unit
  }

  override fun attach(observer: CsgObserver<CsgExportBackupInformationParameters>) {
    parameters.observer = observer
  }

  override fun getParameters(): CsgExportBackupInformationParameters {
    return parameters
  }
}
