/*
 * Stores an archive attachment item directly in the conversation repository, taking it from the
 * persistence object, and never contacts the gateway.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgArchiveAttachmentMessagePersistence
import org.koin.core.KoinComponent

class CsgArchiveAttachmentMessageRequest(
    override val persistence: CsgArchiveAttachmentMessagePersistence
) : CsgSendMessageRequest, KoinComponent {

    override suspend fun send() {
        persistence.conversationItemRepository.addItem(persistence.archiveAttachment)
    }

    /**
     * Always ready, because nothing has to be prepared before the item is added.
     */
    override val isReady: Boolean
        get() = true
}
