/*
 * Adds the persistence object's archive message straight to the conversation repository, with no
 * gateway call.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveTextMessagePersistence
import org.koin.core.KoinComponent

class CsgArchiveTextMessageRequest(
    override val persistence: CsgArchiveTextMessagePersistence
) : CsgSendMessageRequest, KoinComponent {

    override suspend fun send() {
        persistence.conversationItemRepository.addItem(persistence.archiveMessage)
    }

    /**
     * Always ready, because the item needs no preparation before storing.
     */
    override val isReady: Boolean
        get() = true
}
