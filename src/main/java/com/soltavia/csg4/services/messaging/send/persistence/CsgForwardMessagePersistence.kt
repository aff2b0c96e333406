/*
 * Builds a new outgoing copy of an existing text message or attachment for the conversation given
 * by conversationId, and gives the send pipeline what it needs to transmit that copy and to record
 * a failure. Construction loads the conversation, then copies the original's content or attachment
 * fields into a new entity with fresh timestamps. createGatewayRequest wraps that entity in the
 * matching request type, and markSendFailed persists a failed status only for an entity that
 * already has an id. Any other item type, or an attachment without uri, authToken or keyMaterial,
 * throws during construction.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date

/**
 * Persistence logic for forwarding already-sent messages/attachments
 */
class CsgForwardMessagePersistence(
    originalMessage: DbMessageApiItem,
    override val conversationId: Long
): CsgSendMessagePersistence, KoinComponent {

    /**
     * Resolved through Koin on first access, which happens in the conversation initializer below.
     */
    val storageAgent: StorageAgent by inject()

    // A database entity capturing everything we know about the message we're sending
    val forwardedItem: DbMessageApiItem

    // A database entity representing the conversation with which we're working
    private val conversation = storageAgent.conversationDao.load(conversationId) as DbConversation

    /**
     * Runs after the conversation property initializer because it is declared later, so the
     * conversation is already loaded when the new entity is built.
     */
    init {
        // The message to be sent is created as a new message/attachment entity
        when (originalMessage) {
            is DbMessage -> {
                // Only the original content is carried over; the server timestamp and read flag
                // are set right after.
                forwardedItem = DbMessage(
                    null,
                    false, conversation,
                    null,
                    originalMessage.content
                )

                forwardedItem.timestampServer = Date()
                forwardedItem.read = true
            }
            is DbAttachment -> {
                // validation
                if (originalMessage.uri.isNullOrEmpty() ||
                    originalMessage.authToken.isNullOrEmpty() ||
                    originalMessage.keyMaterial.isNullOrEmpty()
                ) {
                    // A null or empty uri, authToken or checksum rejects the forward, since
                    // these are copied unchanged below.
                    throw Exception("Only attachments containing remote URI, authToken and keyMaterial can be forwarded")
                }

                // The new attachment gets the original's mime type, filename, remote uri and image
                // quality.
                forwardedItem = DbAttachment(
                    conversation,
                    null,
                    originalMessage.mimeType,
                    originalMessage.filename,
                    originalMessage.uri,
                    originalMessage.imageQuality
                )

                // The status and creation, sent and sort timestamps are set fresh. Size,
                // thumbnail, voice-note duration, local path, keyMaterial and authToken are
                // copied, so the forward refers to the same stored and remote content.
                forwardedItem.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
                forwardedItem.timestampSent = Date()
                forwardedItem.setTimestampCreated(Date())
                forwardedItem.timestampSort = Date()
                forwardedItem.voiceNoteDuration = originalMessage.voiceNoteDuration
                forwardedItem.thumbnail = originalMessage.thumbnail
                forwardedItem.fileSize = originalMessage.fileSize

                forwardedItem.path = originalMessage.path
                forwardedItem.keyMaterial = originalMessage.keyMaterial
                forwardedItem.filename = originalMessage.filename
                forwardedItem.authToken = originalMessage.authToken

                forwardedItem.read = true
            }
            else -> throw Exception("Only text and attachment messages can be forwarded")
        }
    }

    override fun createGatewayRequest(): GatewayRequest {
        // The request type follows the entity type chosen in init.
        return when(forwardedItem) {
            is DbMessage -> SendMessageGatewayRequest(forwardedItem)
            is DbAttachment -> SendAttachmentGatewayRequest(forwardedItem)
            else -> throw Exception("Only text and attachment messages can be forwarded")
        }
    }

    override fun markSendFailed() {
        // An item without an id has no stored row, so the failure is not persisted.
        if (forwardedItem.id != null) {
            forwardedItem.setStatus(DbMessageStatus.SENDFAILED)
            (storageAgent.conversationItemRepository as ConversationItemRepositoryImpl).updateItem(forwardedItem)
        }
    }
}
