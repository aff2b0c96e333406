package com.soltavia.csg4.services.messaging.send.persistence

import android.net.Uri
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.services.attachment.CsgAttachmentDataResult
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgStringProviderImpl
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.util.Date

/**
 * Persistence logic for sending attachments
 */
class CsgSendAttachmentPersistence: CsgSendMessagePersistence, KoinComponent {

    private val storageAgent: StorageAgent by inject()
    private val fileOperations: CsgFileOperations by inject()
    private val stringProvider: CsgStringProvider by inject()

    private val uri: Uri?

    override val conversationId: Long

    // A database entity capturing everything we know about the message we're sending
    val attachment: DbAttachment

    private var localFile: File? = null

    private val fileName: String
        get() {
            // This throws for the resend constructor, where uri is null; it is only read on paths
            // where uri is set.
            val nameFromContentResolver = fileOperations.getAttachmentDisplayName(uri!!)
            // Fallback example: app name + "_file_" + 1700000000000 (current epoch millis).
            return if (nameFromContentResolver.isNotEmpty()) nameFromContentResolver
            else (stringProvider as CsgStringProviderImpl).getString(R.string.app_name) + "_file_" + Date().time
        }

    // Copies the content of uri into internal storage on first use, or reopens the stored path when resending
    fun resolveLocalFile(): File {
        // The copy happens at most once per instance; later calls return the cached file.
        if (localFile != null) {
            return localFile!!
        } else if (uri != null) {
            val outputFileName = fileOperations.getSafeMediaFileName("internalFile")
            localFile = fileOperations.copyFileFromContentUri(uri, CsgPaths.getAttachmentsDir(), outputFileName)
            attachment.path = localFile!!.path
            attachment.mimeType = fileOperations.getMimeType(uri)
            // This reads the display name again; when it is empty, the timestamp fallback can
            // differ from the one set in the constructor.
            attachment.filename = fileName
            attachment.fileSize = localFile!!.length()
        } else {
            // Resending relies on the path from the earlier send; a null path throws.
            localFile = File(attachment.path ?: throw Exception("Cannot resend file with null path"))
        }

        return localFile!!
    }

    fun hasEncryptedContent(): Boolean {
        return attachment.keyMaterial != null
    }

    fun saveAttachment() {
        // A null id means the attachment was never stored, so it is inserted; otherwise the
        // existing row is updated.
        if (attachment.id == null) {
            // The attachment is added to the database
            (storageAgent.conversationItemRepository as ConversationItemRepositoryImpl).addItem(attachment)
        } else {
            // Updates the attachment in the database
            (storageAgent.conversationItemRepository as ConversationItemRepositoryImpl).updateItem(attachment)
        }
    }

    // secondary constructor for resending
    internal constructor(existingDbAttachment: DbAttachment) {
        // A null uri makes resolveLocalFile reopen contentUrl instead of copying new content.
        this.uri = null
        this.conversationId = existingDbAttachment.conversationId
        this.attachment = existingDbAttachment
    }

    internal constructor(originalUri: Uri, targetConversationId: Long, fileImageQuality: Float?) {
        this.uri = originalUri
        this.conversationId = targetConversationId

        // The message to be sent is created as a new attachment entity
        val conversation = this.storageAgent.conversationDao.load(this.conversationId) as DbConversation

        // fileName reads uri, so uri must be assigned before this.
        this.attachment = DbAttachment(
            conversation,
            null,
            null,
            fileName,
            null,
            fileImageQuality
        )

        this.attachment.timestampSent = Date()
        this.attachment.setTimestampCreated(Date())
        this.attachment.timestampSort = Date()
        this.attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
        this.attachment.read = true
    }

    override fun createGatewayRequest(): GatewayRequest {
        return SendAttachmentGatewayRequest(this.attachment)
    }

    override fun markSendFailed() {
        // Without an id there is no row to update, so the failure stays in memory only.
        if (this.attachment.id != null) {
            this.attachment.setStatus(DbMessageStatus.SENDFAILED)
            (storageAgent.conversationItemRepository as ConversationItemRepositoryImpl).updateItem(this.attachment)
        }
    }

    fun setThumbnail(thumbnail: ByteArray?) {
        this.attachment.thumbnail = thumbnail
    }

    fun applyDataResult(dataResult: CsgAttachmentDataResult?) {
        if (dataResult != null) {
            // hasEncryptedContent treats non-null key material as proof that this step ran.
            this.attachment.keyMaterial = Utils.base64Encode(dataResult.keyMaterial)
            this.attachment.path = dataResult.path
        } else {
            // This is only set in memory; it is stored only if saveAttachment runs afterwards.
            this.attachment.setStatus(DbMessageStatus.SENDFAILED)
        }
    }
}
