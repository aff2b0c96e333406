package com.soltavia.csg4

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.activities.VideoPlayerActivity
import com.prireto.sc3.modules.messaging.MessageType
import com.soltavia.csg4.modules.base.intents.CsgOpenGenericFileIntentBuilder
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import com.soltavia.csg4.services.messaging.send.request.CsgForwardMessageRequest
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import java.io.File
import java.io.FileNotFoundException
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Media work done on behalf of the screens: sending, opening, saving, forwarding and deleting
 * attachments, and the checks before a download.
 */
class CsgMediaOperations : KoinComponent {

    private val contactService: CsgContactService by inject()
    private val conversationService: CsgConversationService by inject()
    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val context: Context by inject()
    private val connectionController: CsgConnectionController by inject()
    private val attachmentService: AttachmentServiceImpl
        get() = CsgProvider.attachmentService as AttachmentServiceImpl

    /** The file at [uri] goes as an attachment to the conversation of each contact whose uid is given. */
    suspend fun sendMedia(mimeType: String, uri: Uri, contactUids: List<CharSequence>, context: Context) {
        val repository = (conversationService as ConversationServiceImpl).conversationRepository as ConversationRepositoryImpl
        for (uid in contactUids) {
            val contact = contactService.getContact(uid.toString()) ?: continue
            val conversation = repository.getOrCreateConversation(contact.id)
            messagingService.send(sendRequestFactory.attachmentRequest(uri.lastPathSegment ?: "", uri, conversation.id, mimeType))
        }
    }

    /** The contact's downloaded attachments of the given types, newest first. */
    fun getAttachmentsByType(contactId: Long, types: List<MessageType>): List<CsgAttachment> =
        attachmentService.getAttachmentsForContact(contactId).filter { it.attachmentType in types }

    /** A copy in the public gallery or downloads, decrypted; the user is told where it went. */
    fun saveAttachment(attachment: CsgAttachment, context: Context) {
        val text = try {
            CsgAttachmentExportCommand().export(attachment)
            R.string.exported_to_gallery
        } catch (e: Exception) {
            ViewGroupUtilsApi14.a(this, "Cannot save the attachment", e)
            R.string.attachment_image_export_failed
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** The bitmap at thumbnail size: its longer side at most THUMBNAIL_SIZE pixels, its shape kept. */
    fun processBitmap(bitmap: Bitmap, allowRotate: Boolean): Bitmap {
        val scale = THUMBNAIL_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    }

    /** Where the app keeps an attachment file of the given name. */
    fun resolveMediaPath(filename: String): String = File(CsgPaths.getAttachmentsDir(), filename).path

    /** Whether the attachment can be downloaded now, or the first reason it can't. */
    fun downloadAvailability(attachment: CsgAttachment): CsgDownloadAvailabilityStatus {
        val uri = attachment.uri
        val scheme = uri?.let { Uri.parse(it).scheme }
        val size = attachment.fileSize ?: 0
        return when {
            uri.isNullOrEmpty() -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_EMPTY_URI
            size <= 0 -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_FILE_SIZE
            scheme == null || !scheme.startsWith("http") -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_INVALID_SCHEME
            !connectionController.isConnected -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_CONNECTION
            !isDownloadManagerEnabled() -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_MANAGER_DISABLED
            CsgPaths.getAttachmentsDir().usableSpace < size -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_MEMORY
            else -> CsgDownloadAvailabilityStatus.AVAILABLE
        }
    }

    private fun isDownloadManagerEnabled(): Boolean = try {
        val state = context.packageManager.getApplicationEnabledSetting(DOWNLOAD_MANAGER)
        state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
    } catch (e: IllegalArgumentException) {
        // a device without that package downloads through the app alone
        true
    }

    /** Shows a downloaded attachment: an image in the app's viewer, a video in its player, any other file in another app. */
    fun open(attachment: CsgAttachment, context: Context) {
        context.startActivity(openIntent(attachment, context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The intent that shows the attachment; FileNotFoundException when its file is gone. */
    fun openIntent(attachment: CsgAttachment, context: Context): Intent {
        val path = attachment.path
        if (path == null || !File(path).exists()) throw FileNotFoundException(path)
        if (attachment.attachmentType == MessageType.IMAGE) {
            return Intent(context, AttachmentViewActivity::class.java).putExtra("CONVERSATION_ITEM_ID", attachment.id)
        }
        val copy = attachmentService.decryptToFile(
            attachmentService.conversationItemRepository.loadAttachment(attachment.id), CsgPaths.getCachedAttachmentsDir())
        if (attachment.attachmentType == MessageType.VIDEO) {
            return Intent(context, VideoPlayerActivity::class.java).setData(Uri.fromFile(copy))
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", copy)
        return CsgOpenGenericFileIntentBuilder(context, uri, attachment.mimeType).createChooserIntent()
    }

    /** Deletes the attachments and their files; the open screens are told. */
    fun deleteAttachments(attachments: List<CsgAttachment>) {
        val storageAgent = attachmentService.storageAgent
        for (attachment in attachments) {
            val item = attachmentService.conversationItemRepository.loadAttachment(attachment.id) ?: continue
            item.path?.let { File(it).delete() }
            storageAgent.attachmentDao.delete(item)
            messagingService.notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, item)
        }
    }

    /** Sends each attachment again, as it is stored on the vault, to each contact whose uid is given. */
    suspend fun forwardAttachments(attachments: List<CsgAttachment>, contactUids: List<CharSequence>, context: Context) {
        val repository = (conversationService as ConversationServiceImpl).conversationRepository as ConversationRepositoryImpl
        for (uid in contactUids) {
            val contact = contactService.getContact(uid.toString()) ?: continue
            val conversationId = repository.getOrCreateConversation(contact.id).id
            for (attachment in attachments) {
                val item = attachmentService.conversationItemRepository.loadAttachment(attachment.id) ?: continue
                messagingService.send(CsgForwardMessageRequest(CsgForwardMessagePersistence(item, conversationId)))
            }
        }
    }

    private companion object {
        const val THUMBNAIL_SIZE = 320
        const val DOWNLOAD_MANAGER = "com.android.providers.downloads"
    }
}
