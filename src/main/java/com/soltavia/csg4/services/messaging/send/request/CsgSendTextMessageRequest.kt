/*
 * Stores an outgoing text message as a conversation item, but only when the message has no id yet.
 * The request always reports itself ready.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgSendTextMessagePersistence
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import org.koin.core.KoinComponent

class CsgSendTextMessageRequest(override val persistence : CsgSendTextMessagePersistence) : KoinComponent, CsgSendMessageRequest {
    override suspend fun send() {
        // A message that already has an id skips the insert entirely, and send then does nothing.
        if(persistence.message.id == null) {
            (persistence.storageAgent.conversationItemRepository
                    as ConversationItemRepositoryImpl).addItem(persistence.message)
        }
    }

    override val isReady get() = true
}
