/*
 * Prepares a voice-note attachment for sending. It reads the local file's duration, saves it,
 * encrypts the file and records the result on the persistence object. It then deletes the plain
 * file.
 */
package com.soltavia.csg4.services.messaging.send.request

import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgAudioOperations
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendAudioMessageRequest(
    override val persistence: CsgSendAttachmentPersistence
) : CsgSendMessageRequest, KoinComponent {

    private val attachmentService: CsgAttachmentService by inject()
    private val audioOperations: CsgAudioOperations by inject()

    override suspend fun send() {
        // If encrypted content already exists, the encryption step has already run, so a repeated
        // send does nothing.
        if (persistence.hasEncryptedContent()) {
            return
        }

        val file = persistence.resolveLocalFile()

        val audio = audioOperations.getDuration(Uri.fromFile(file))
        // The duration is stored with the voice note and saved before encryption.
        persistence.attachment.voiceNoteDuration = audio
        persistence.saveAttachment()

        val encryptedData = attachmentService.getAttachmentEncodedDataForUnencriptedFile(file.path)
        // The result, even a null one, is applied and saved before the null check, so a failure is
        // also stored.
        persistence.applyDataResult(encryptedData)
        persistence.saveAttachment()

        // The exception is thrown before the delete, so the unencrypted file remains on failure.
        encryptedData ?: throw Exception("Could not encrypt")

        file.delete()
    }

    override val isReady: Boolean
        get() = true
}
