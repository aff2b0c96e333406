/*
 * Holds the callbacks, values and observable streams that the presenter supplies and the
 * information activity binds to its views. Every lateinit member must be assigned before the
 * activity's bindParameters reads it, and closeEvent is created here so it always exists.
 */
package com.soltavia.csg4.modules.export_backup.information

import androidx.lifecycle.LiveData
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.backup.CsgBackupStatus
import com.hadilq.liveevent.LiveEvent

class CsgExportBackupInformationParameters : CsgParameters<CsgExportBackupInformationParameters>() {
    lateinit var cancelClickListener: () -> Unit
    lateinit var ackClickListener: () -> Unit

    lateinit var contactsExported: LiveData<Int>
    lateinit var messagesExported: LiveData<Int>
    lateinit var contactsFailedVisible: LiveData<Boolean>
    lateinit var contactsFailed: LiveData<Int>
    lateinit var messagesFailedVisible: LiveData<Boolean>
    lateinit var messagesFailed: LiveData<Int>
    lateinit var status: LiveData<CsgBackupStatus>
    lateinit var statusMessages: LiveData<Int>
    lateinit var cancelVisible: LiveData<Boolean>
    lateinit var ackVisible: LiveData<Boolean>
    lateinit var fileName: String
    /**
     * Being a LiveEvent, it delivers each close signal once rather than replaying it to later
     * observers.
     */
    val closeEvent = LiveEvent<Unit>()
}
