package com.soltavia.csg4.modules.messaging.helpers

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.utils.ArchiverUtils
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.openIntent
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import java.io.File

/**
 * The intents the conversation screen starts: the camera, the pickers, and the viewer of an
 * attachment (images in the app's viewer, videos in its player, other files in another app).
 */
class CsgMessagingIntentCreator : KoinComponent {

    private val context: Context by inject()
    private val storageAgent: StorageAgent by inject()
    private val attachmentService: CsgAttachmentService by inject()

    fun createCameraIntent(file: File): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, ArchiverUtils.getUriForFile(file))

    fun createGalleryIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))

    fun createFilePickerIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)

    /** As the media gallery opens it (CsgMediaOperations.openIntent). */
    fun openAttachmentIntent(attachment: CsgAttachmentMessage): Intent =
        get<CsgMediaOperations>().openIntent((attachmentService as AttachmentServiceImpl).toCsgAttachment(storageAgent.attachmentDao.load(attachment.id) as DbAttachment), context)
}
