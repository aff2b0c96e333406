package com.soltavia.csg4.modules.messaging.helpers

import android.content.Intent
import android.net.Uri
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Reads what the camera and the pickers hand back: each file's name, uri and type, with the
 * images (which wait for the quality dialog) apart from the other files.
 */
class CsgMessagingActivityResultProcessor : KoinComponent {

    private val fileOperations: CsgFileOperations by inject()
    private val imageOperations: CsgImageOperations by inject()

    /** One picked file; [quality] is the scale the quality dialog chose for an image (none: the one set). */
    class FileInfo(val fileName: String, val uri: Uri, val mimeType: String) {
        var quality: Float? = null
    }

    class Result(val files: List<FileInfo>, val images: List<FileInfo>, val failedCount: Int)

    fun fileInfo(data: Intent): FileInfo = fileInfo(data.data ?: throw IllegalArgumentException("No file was picked"))

    fun process(uris: List<Uri>): Result {
        val files = ArrayList<FileInfo>()
        val images = ArrayList<FileInfo>()
        var failedCount = 0
        for (uri in uris) {
            try {
                val info = fileInfo(uri)
                if (info.mimeType.startsWith("image") && imageOperations.isDecodableImage(uri)) images.add(info) else files.add(info)
            } catch (e: Exception) {
                failedCount++
            }
        }
        return Result(files, images, failedCount)
    }

    private fun fileInfo(uri: Uri) = FileInfo(fileOperations.getAttachmentDisplayName(uri), uri, fileOperations.getMimeType(uri))
}
