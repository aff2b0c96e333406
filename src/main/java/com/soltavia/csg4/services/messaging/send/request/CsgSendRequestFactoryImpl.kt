/*
 * Builds each kind of send request by wrapping a persistence object around either new input (a
 * text, a file's uri) or a stored item. New texts and files use the caller's values, stored items
 * are loaded through storageAgent's DAOs or taken as given, and archiver copies are built only
 * while the archiver is on. Every attachment route ends in the private attachmentRequest, which
 * picks the request class from the MessageType.
 */
package com.soltavia.csg4.services.messaging.send.request

import android.net.Uri
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.utils.ArchiverUtils
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveAttachmentMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveTextMessagePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendAttachmentPersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendKeyExchangePersistence
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendTextMessagePersistence
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendRequestFactoryImpl : CsgSendRequestFactory, KoinComponent {

    /**
     * Injected lazily by Koin; only the id-based createRequest uses it.
     */
    private val storageAgent: StorageAgent by inject()

    override fun textRequest(text: String, conversationId: Long): CsgSendMessageRequest =
        CsgSendTextMessageRequest(CsgSendTextMessagePersistence(text, conversationId))

    /** The file's kind, from its name and type, picks the request; images scale to [quality], else to the quality set. */
    override fun attachmentRequest(fileName: String, uri: Uri, conversationId: Long, mimeType: String, quality: Float?): CsgSendMessageRequest {
        val persistence = CsgSendAttachmentPersistence(uri, conversationId, null)
        // Only this path can pass a caller's quality on; the stored-item paths pass none, so their
        // images take the saved setting.
        return attachmentRequest(MessageType.getAttachmentType(fileName, mimeType), persistence, quality)
    }

    /** A stored text or attachment, sent again. */
    override fun createRequest(id: Long, type: MessageType): CsgSendMessageRequest =
        if (type == MessageType.TEXT) {
            // Every type but TEXT is treated as an attachment id; if load finds nothing or an
            // object of another class, the as cast throws.
            CsgSendTextMessageRequest(CsgSendTextMessagePersistence(storageAgent.messageDao.load(id) as DbMessage))
        } else {
            attachmentRequest(type, CsgSendAttachmentPersistence(storageAgent.attachmentDao.load(id) as DbAttachment))
        }

    /** A stored item of any kind that goes out again, as the background resends it. */
    override fun createRequest(item: DbConversationItem): CsgSendMessageRequest = when (item) {
        is DbMessage -> CsgSendTextMessageRequest(CsgSendTextMessagePersistence(item))
        is DbKeyExchange -> CsgSendKeyExchangeMessageRequest(item.exchangeType, CsgSendKeyExchangePersistence(item))
        is DbAttachment -> attachmentRequest(MessageType.getAttachmentType(item.filename, item.mimeType ?: ""),
            CsgSendAttachmentPersistence(item))
        else -> throw IllegalArgumentException("Only messages, key exchanges and attachments are sent")
    }

    /** The archiver's copy of a text or attachment; null while no archiver is set up. */
    override fun create(item: DbConversationItem, type: ArchiverMessageType): CsgSendMessageRequest? {
        // The archiver check comes first, so while it is off no item is looked at; key exchanges
        // and other kinds also give null.
        if (!ArchiverUtils.isArchiverEnabled()) return null
        return when (item) {
            is DbMessage -> CsgArchiveTextMessageRequest(CsgArchiveTextMessagePersistence(item, type))
            is DbAttachment -> CsgArchiveAttachmentMessageRequest(CsgArchiveAttachmentMessagePersistence(item, type))
            else -> null
        }
    }

    private fun attachmentRequest(type: MessageType, persistence: CsgSendAttachmentPersistence, quality: Float? = null): CsgSendMessageRequest =
        when (type) {
            // Quality falls through three steps: 0.5 passed in gives 0.5; none passed and a saved
            // "0.8" gives 0.8; none passed and a saved value that is not a number gives 1.
            MessageType.IMAGE -> CsgSendImageMessageRequest(
                quality ?: PrivateStorage.getString(PrivateKey.IMAGE_QUALITY).toFloatOrNull() ?: 1f, persistence)
            MessageType.VIDEO -> CsgSendVideoMessageRequest(persistence)
            // Voice notes share the audio request; any kind not named here goes out as a plain
            // file.
            MessageType.AUDIO, MessageType.VOICE_NOTE -> CsgSendAudioMessageRequest(persistence)
            else -> CsgSendFileMessageRequest(persistence)
        }
}
