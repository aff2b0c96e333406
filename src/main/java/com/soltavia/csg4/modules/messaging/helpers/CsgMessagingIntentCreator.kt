package com.soltavia.csg4.modules.messaging.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.activities.VideoPlayerActivity
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import org.koin.core.KoinComponent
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
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))

    fun createGalleryIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))

    fun createFilePickerIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)

    fun openAttachmentIntent(attachment: CsgAttachmentMessage): Intent {
        if (attachment.type == MessageType.IMAGE) {
            return Intent(context, AttachmentViewActivity::class.java).putExtra("CONVERSATION_ITEM_ID", attachment.id)
        }
        val dbAttachment = storageAgent.attachmentDao.load(attachment.id) as DbAttachment
        val file = (attachmentService as AttachmentServiceImpl).decryptToFile(dbAttachment, CsgPaths.getCachedAttachmentsDir())
        return if (attachment.type == MessageType.VIDEO) {
            Intent(context, VideoPlayerActivity::class.java).setData(Uri.fromFile(file))
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), dbAttachment.mimeType)
        }
    }
}
