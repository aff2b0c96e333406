/*
 * Prepares an outgoing image message from a local image file. It scales the image, saves a JPEG
 * thumbnail, then encrypts a full-quality JPEG of the same scaled bitmap. The attachment
 * persistence is saved after each stage. The plain local file is deleted only once encryption
 * returns data.
 */
package com.soltavia.csg4.services.messaging.send.request

import android.graphics.Bitmap
import android.net.Uri
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendImageMessageRequest(
    private val maxDimension:Float,
    override val persistence: CsgSendAttachmentPersistence
) : KoinComponent, CsgSendMessageRequest {
    private val attachmentService: CsgAttachmentService by inject()
    private val imageOperations:CsgImageOperations by inject()

    override suspend fun send() {
        if(persistence.hasEncryptedContent())return
        //instantly encrypt this image
        val localFile = persistence.resolveLocalFile()
        // maxDimension limits the size of the scaled bitmap. That one bitmap feeds both the
        // thumbnail and the encrypted payload.
        val bitmap = imageOperations.loadScaledBitmap(Uri.fromFile(localFile),maxDimension)
        // The thumbnail comes from the scaled bitmap and is saved before encryption starts.
        val thumbnail = imageOperations.toFlattenedJpeg(bitmap,false)
        persistence.setThumbnail(thumbnail)
        persistence.saveAttachment()

        val outStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,outStream)
        // Requires the injected attachment service to be an AttachmentServiceImpl, because the
        // cast throws otherwise.
        val encryptResult = (attachmentService as AttachmentServiceImpl).encrypt(ByteArrayInputStream(outStream.toByteArray()))
        // Recycling happens only after the JPEG bytes have been copied into the output stream and
        // encrypted, since a recycled bitmap can no longer be read.
        bitmap.recycle()
        val data = encryptResult
        persistence.applyDataResult(data)
        persistence.saveAttachment()

        // A null result is saved first and then reported by throwing, which keeps the local file.
        data ?: throw Exception("Could not encrypt")
        localFile.delete()
    }

    override val isReady get() = true
}
