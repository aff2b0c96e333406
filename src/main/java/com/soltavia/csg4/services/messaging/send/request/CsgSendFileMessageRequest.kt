/*
 * Encrypts the local file behind an outgoing attachment message. The attachment persistence is
 * saved before and after encryption, and the plain local file is deleted only once encrypted data
 * exists.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendFileMessageRequest(override val persistence: CsgSendAttachmentPersistence)
    : KoinComponent, CsgSendMessageRequest {
    private val attachmentService: CsgAttachmentService by inject()

    override suspend fun send() {
        // Skips the whole step when encrypted content is already present, so a repeated send does
        // not encrypt again.
        if(persistence.hasEncryptedContent())return
        //instantly encrypt this file
        val localFile = persistence.resolveLocalFile()
        persistence.saveAttachment()
        val encryptResult = attachmentService.getAttachmentEncodedDataForUnencriptedFile(localFile.path)
        val data = encryptResult
        persistence.applyDataResult(data)
        persistence.saveAttachment()

        // The result is applied and saved even when it is null. The exception is thrown only after
        // that save, and in that case the local file is left in place.
        data ?: throw Exception("Could not encrypt")

        localFile.delete()
    }

    override val isReady get() = true
}
