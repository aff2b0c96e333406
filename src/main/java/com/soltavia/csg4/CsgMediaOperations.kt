package com.soltavia.csg4

import java.util.Date
import com.prireto.sc3.storage.dao.DbMessageStatus
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Media work done on behalf of the screens: listing, saving and deleting attachments, thumbnails,
 * and the checks before a download (sending, opening and forwarding are in CsgMediaSend.kt).
 */
class CsgMediaOperations : KoinComponent {

    private val context: Context by inject()

    /** The attachments of the contact's conversation whose kind is one of [typeList], newest first. */
    fun getAttachmentsByType(contactId: Long, typeList: List<MessageType>): List<CsgAttachment> {
        val conversation = (CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl).findByContactId(contactId) ?: return emptyList()
        return CsgProvider.storageAgent.conversationItemRepository.queryAttachments(conversation.id, true, Date(0), *DbMessageStatus.values()).list()
            .plus(CsgProvider.storageAgent.conversationItemRepository.queryAttachments(conversation.id, false, Date(0), *DbMessageStatus.values()).list())
            .sortedByDescending { it.timestampServer }
            .map { item -> CsgAttachment().apply {
                id = item.id; guid = item.guid; filename = item.filename ?: ""; mimeType = item.mimeType ?: ""
                path = item.path; keyMaterial = item.keyMaterial; thumbnail = item.thumbnail
                incoming = item.incoming; fileSize = item.fileSize; uri = item.uri
            } }
            .filter { it.attachmentType in typeList }
    }

    /** A copy in the public gallery or downloads, decrypted; the user is told whether it went there. */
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

    /**
     * The bitmap at thumbnail size: its longer side at most THUMBNAIL_SIZE pixels, its shape kept. A
     * decoded bitmap holds no metadata and its pixels are already upright, whatever allowRotate.
     */
    fun processBitmap(bitmap: Bitmap, allowRotate: Boolean): Bitmap {
        val scale = THUMBNAIL_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    }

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
            !CsgProvider.connectionController.isConnected -> CsgDownloadAvailabilityStatus.NOT_AVAILABLE_CONNECTION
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

    /** Deletes the attachments and their files; the open screens are told. */
    fun deleteAttachments(attachments: List<CsgAttachment>) {
        val storageAgent = CsgProvider.storageAgent
        for (attachment in attachments) {
            val item = storageAgent.conversationItemRepository.loadAttachment(attachment.id) ?: continue
            item.path?.let { File(it).delete() }
            storageAgent.attachmentDao.delete(item)
            CsgProvider.messagingService.notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, item)
        }
    }

    private companion object {
        const val THUMBNAIL_SIZE = 320
        const val DOWNLOAD_MANAGER = "com.android.providers.downloads"
    }
}
