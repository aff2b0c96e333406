package com.soltavia.csg4.services.attachment

import android.net.Uri
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.utils.public_file.CsgPublicFileCreatorFactory
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy.CsgFileAlreadyExistsException
import com.soltavia.csg4.utils.public_file.CsgPublicFileStrategy.PublicDirectory
import java.io.File

/**
 * Writes the decrypted content of a downloaded attachment where other apps see it: images to the
 * pictures, videos to the movies, any other file to the downloads.
 */
class CsgAttachmentExportCommand {

    /** The exported copy's uri; throws when the attachment can't be read or the copy not written. */
    fun export(attachment: CsgAttachment): Uri {
        val path = attachment.path ?: throw IllegalStateException("The attachment has no file")
        val data = File(path).inputStream().use {
            CryptoWorker((CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore).decryptToBytes(it, Utils.base64Decode(attachment.keyMaterial))
        }
        if (data.isEmpty()) throw IllegalStateException("The attachment can't be decrypted")
        val directory = when (attachment.attachmentType) {
            MessageType.IMAGE -> PublicDirectory.IMAGES
            MessageType.VIDEO -> PublicDirectory.VIDEOS
            else -> PublicDirectory.DOWNLOADS
        }
        // A name taken (by an earlier copy) gets the next number before its extension, as the system numbers its copies.
        val base = attachment.filename.substringBeforeLast('.')
        var copy = 0
        while (true) {
            val name = if (copy == 0) attachment.filename else "$base ($copy)${attachment.filename.removePrefix(base)}"
            val file = CsgPublicFileCreatorFactory().create(directory, name, attachment.mimeType)
            val uri = try {
                file.createFile()!!
            } catch (e: CsgFileAlreadyExistsException) {
                copy++
                continue
            }
            file.openOutputStream().use { it.write(data) }
            return uri
        }
    }
}
