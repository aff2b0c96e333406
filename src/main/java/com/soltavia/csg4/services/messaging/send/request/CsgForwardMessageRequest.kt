/*
 * Forwarding adds the persistence object's forwarded item to the conversation repository through
 * its storage agent.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import org.koin.core.KoinComponent

class CsgForwardMessageRequest(
    override val persistence: CsgForwardMessagePersistence
) : CsgSendMessageRequest, KoinComponent {

    override suspend fun send() {
        persistence.storageAgent.conversationItemRepository.addItem(persistence.forwardedItem)
    }

    /**
     * Always ready, because send only stores an item that already exists.
     */
    override val isReady: Boolean
        get() = true
}
