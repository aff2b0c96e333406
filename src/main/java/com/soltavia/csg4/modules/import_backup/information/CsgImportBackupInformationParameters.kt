/*
 * Carries the callbacks and LiveData streams that the activity binds in bindParameters. Every
 * lateinit field must be assigned before that, or reading it throws
 * UninitializedPropertyAccessException. finishEvent is a LiveEvent, so its Boolean result arrives
 * as a one-off event rather than being replayed to new observers.
 */
package com.soltavia.csg4.modules.import_backup.information

import androidx.lifecycle.LiveData

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.backup.CsgBackupStatus
import com.hadilq.liveevent.LiveEvent

class CsgImportBackupInformationParameters: CsgParameters<CsgImportBackupInformationParameters>() {
    override fun notifyObserver() {
        // Passes the whole object to the registered observer, and nothing is notified when no
        // observer is set.
        observer?.onChanged(this)
    }

    val finishEvent = LiveEvent<Boolean>()

    lateinit var cancelClickListener: () -> Unit

    lateinit var ackClickListener: () -> Unit

    lateinit var status: LiveData<CsgBackupStatus>

    lateinit var statusMessages: LiveData<Int>

    lateinit var contactsExported: LiveData<Int>

    lateinit var contactsFailed: LiveData<Int>

    lateinit var contactsFailedVisible: LiveData<Boolean>

    lateinit var messagesExported: LiveData<Int>

    lateinit var messagesFailed: LiveData<Int>

    lateinit var messagesFailedVisible: LiveData<Boolean>

    lateinit var cancelVisible: LiveData<Boolean>

    lateinit var ackVisible: LiveData<Boolean>

}
