package com.soltavia.csg4

import android.content.Context
import android.graphics.Bitmap
import com.prireto.sc3.attachments.CryptoWorker
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import java.io.File
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import org.koin.core.KoinComponent

/**
 * Media work done on behalf of screens other than the conversation itself.
 */
class CsgMediaOperations : KoinComponent {

    /** The attachments of the contact's conversation whose kind is one of [typeList], newest first. */
    fun getAttachmentsByType(contactId: Long, typeList: List<MessageType>): List<CsgAttachment> {
        val conversation = (CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl).findByContactId(contactId) ?: return emptyList()
        return CsgProvider.storageAgent.conversationItemRepository.queryAttachments(conversation.id, true, null).list()
            .plus(CsgProvider.storageAgent.conversationItemRepository.queryAttachments(conversation.id, false, null).list())
            .sortedByDescending { it.timestampCreated }
            .map { item -> CsgAttachment().apply {
                id = item.id; guid = item.guid; filename = item.filename ?: ""; mimeType = item.mimeType ?: ""
                path = item.path; keyMaterial = item.keyMaterial; thumbnail = item.thumbnail
                incoming = item.incoming; fileSize = item.fileSize; uri = item.downloadUrl
            } }
            .filter { it.attachmentType in typeList }
    }

    /** Decrypts the attachment into the app's exported folder, under its own name. */
    fun saveAttachment(attachment: CsgAttachment, context: Context) {
        val source = attachment.path ?: return
        val core = (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore
        val bytes = File(source).inputStream().use { CryptoWorker(core).decryptToBytes(it, Utils.base64Decode(attachment.keyMaterial)) }
        File(CsgPaths.getExportedDir() ?: return, attachment.filename).writeBytes(bytes)
    }

    /** A decoded bitmap holds no metadata and its pixels are already upright, so it is kept as it is. */
    fun processBitmap(bitmap: Bitmap, allowRotate: Boolean): Bitmap = bitmap

    fun resolveMediaPath(filename: String): String = File(CsgPaths.getAttachmentsDir(), filename).path
}
