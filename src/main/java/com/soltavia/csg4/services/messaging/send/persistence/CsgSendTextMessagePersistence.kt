/*
 * Prepares an outgoing text message, either by wrapping a stored DbMessage or by creating a new
 * unsaved one from text and a conversation id. It then wraps that message in a send gateway
 * request. A failed send is persisted only once the message has an id.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Text message persistence that builds a [SendMessageGatewayRequest] for the stored or newly
 * created [DbMessage].
 */
class CsgSendTextMessagePersistence : CsgSendMessagePersistence, KoinComponent {
    val message: DbMessage
    val text: String
    override val conversationId: Long

    constructor(existingDbMessage: DbMessage) {
        this.message = existingDbMessage
        text = existingDbMessage.content
        conversationId = existingDbMessage.conversationId
    }

    /**
     * The injected storageAgent is set up before this body runs, because property initializers
     * precede secondary constructor bodies. The new message has a null id, is stamped with the
     * current time and starts as read, since it is the user's own outgoing text.
     */
    constructor(text: String, conversationId: Long) {
        this.text = text
        this.conversationId = conversationId

        // A missing conversation yields null here, and that null is passed straight into the
        // message.
        val conversation: DbConversation? = storageAgent.conversationDao.load(this.conversationId)
        message = DbMessage(null, false, conversation, null, this.text)
        message.timestampServer = Date()
        message.read = true
    }

    override fun createGatewayRequest(): GatewayRequest {
        return SendMessageGatewayRequest(message)
    }

    override fun markSendFailed() {
        // Only an already stored message can be marked as failed
        if (message.id != null) {
            message.setStatus(DbMessageStatus.SENDFAILED)
            storageAgent.conversationItemRepository.updateItem(message)
        }
    }

    val storageAgent: StorageAgent by inject()
}
