/*
 * Static helpers that pass attachment queries, saving, deletion, path resolution and bitmap work
 * to two collaborators that Koin resolves lazily. Two helpers need neither collaborator: MIME
 * lookup from a file extension, and filtering attachments by message type.
 */
package com.soltavia.csg4.utils

import android.content.Context
import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.prireto.sc3.modules.messaging.MessageType
import org.koin.core.KoinComponent
import org.koin.core.inject

object CsgMediaUtils : KoinComponent {
    /**
     * Each collaborator is resolved on the first read of its getter, so Koin must be running
     * before any delegating method is called; getMimeType and getNonVisualMedia touch neither one.
     */
    private val imageOperationsLazy = inject<CsgImageOperations>()

    val imageOperations: CsgImageOperations
        get() = imageOperationsLazy.value

    private val mediaOperationsLazy = inject<CsgMediaOperations>()

    val mediaOperations: CsgMediaOperations
        get() = mediaOperationsLazy.value

    fun getAttachmentsByType(messageId: Long, typeList: List<MessageType>): List<CsgAttachment> =
        mediaOperations.getAttachmentsByType(messageId, typeList)

    @JvmStatic
    fun saveAttachment(attachment: CsgAttachment, context: Context) {
        mediaOperations.saveAttachment(attachment, context)
    }

    @JvmStatic
    fun encodeBitmap(bitmap: Bitmap?, allowRotate: Boolean): ByteArray =
        imageOperations.encodeBitmap(bitmap, allowRotate)

    /**
     * Encoding goes to imageOperations but processing goes to mediaOperations, so the two bitmap
     * calls depend on different injected objects.
     */
    @JvmStatic
    fun processBitmap(imageAttachment: Bitmap, allowRotate: Boolean): Bitmap =
        mediaOperations.processBitmap(imageAttachment,allowRotate)

    /** The type that the file name's extension stands for; application/octet-stream for none. */
    @JvmStatic
    fun getMimeType(fileName: String?): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName?.substringAfterLast('.', "")?.lowercase())
            ?: "application/octet-stream"

    @JvmStatic
    fun resolveMediaPath(filename: String):String = mediaOperations.resolveMediaPath(filename)

    /**
     * The attachments that are neither images nor videos: with nonVisulaMediaRequired the audio
     * files and voice notes, without it the other files.
     */
    fun getNonVisualMedia(attachments: List<CsgAttachment>, nonVisulaMediaRequired: Boolean): MutableList<CsgAttachment> =
        attachments.filter {
            val type = it.attachmentType
            // Given one AUDIO, one GENERIC_FILE and one VOICE_NOTE attachment, true keeps the
            // AUDIO and VOICE_NOTE ones and false keeps the GENERIC_FILE one; any other type is
            // dropped either way, and the input list is left unchanged.
            if (nonVisulaMediaRequired) type == MessageType.AUDIO || type == MessageType.VOICE_NOTE
            else type == MessageType.GENERIC_FILE
        }.toMutableList()

    fun deleteAttachments(attachments: List<CsgAttachment>) = mediaOperations.deleteAttachments(attachments)

}
