package com.soltavia.csg4.services.archiver

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.threading.ArchiverResendTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Buffers call audio for archiving and runs the archiver resend task.
 * Archived files use the .evf extension.
 */
class Archiver: KoinComponent, CoroutineScope {

    private val dispatchers by inject<CsgDispatchers>()

    /**
     * Every coroutine launched here runs on the default dispatcher under this one Job, so
     * cancelling the Job stops the resend loop. CsgDispatchers must be registered in Koin before
     * an Archiver is built.
     */
    override val coroutineContext: CoroutineContext = dispatchers.default + Job()

    /**
     * Both lists start null. The matching list must be set before chunks arrive while archiving is
     * enabled, or addAudioChunk throws.
     */
    var incomingChunks: MutableList<ByteArray>? = null
    var outgoingChunks: MutableList<ByteArray>? = null

    private val fileExtension = ".evf"

    fun getArchiverContactId(): Long? =
            getArchiverContactUid()?.let { CsgProvider.contactService.getContact(it)?.id }

    fun getArchiverContactUid() =
            PrivateStorage.getString(PrivateKey.ARCHIVER_CONTACT_UID)

    /**
     * Archiving needs a stored, non-empty archiver contact UID and the support_archiving resource
     * set to true.
     */
    fun isArchivingEnabled() =
            getArchiverContactUid()?.isNotEmpty() == true &&
            MainApplication.appContext.resources.getBoolean(R.bool.support_archiving)

    fun isArchiverContactShown() =
            MainApplication.appContext.resources.getBoolean(R.bool.show_archiver_contact)

    /**
     * The first run is immediate, then it repeats every 30 s until the scope's Job is cancelled.
     * Each call starts another loop.
     */
    fun startResend() {
        val archiverResendTask = ArchiverResendTask()
        launch {
            while (true) {
                archiverResendTask.run()
                delay(30000L)
            }
        }
    }

    /**
     * Adds an encoded audio chunk to the appropriate audio
     * chunk buffer.
     *
     * @param data
     *   The encoded audio data to be buffered.
     * @param audioType
     *   The type of data identifying if the chunk will be added to the
     *   outgoing or incoming audio chunks list.
     */
    fun addAudioChunk(audioType: ArchiverMessageType, data: ByteArray) {
        // When archiving is off, chunks are dropped, so the lists may stay null.
        if (!isArchivingEnabled()) return

        val audioChunks = when (audioType) {
            // Every type other than CALL_INCOMING goes to the outgoing list.
            ArchiverMessageType.CALL_INCOMING -> incomingChunks
            else -> outgoingChunks
        }

        audioChunks!!.add(data)
    }

    /**
     * For example, timestamp 1234 with CALL_INCOMING gives "1234_incoming.evf".
     */
    fun buildFileName(timestamp: Long, messageType: ArchiverMessageType) =
            "${timestamp}_${if (messageType == ArchiverMessageType.CALL_INCOMING) "incoming" else "outgoing"}$fileExtension"

}
