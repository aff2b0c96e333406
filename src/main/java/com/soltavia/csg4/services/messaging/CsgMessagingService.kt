package com.soltavia.csg4.services.messaging

import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.send.request.CsgSendMessageRequest

/**
 * The messaging service: the member the storage tells of stored or changed items.
 */
interface CsgMessagingService {
    fun notifyMessagingItemEvent(event: CsgMessageItemEvent, item: DbConversationItem)

    /** Stores the request's item and, once it is ready, hands it to the gateway. */
    suspend fun send(request: CsgSendMessageRequest)
}
