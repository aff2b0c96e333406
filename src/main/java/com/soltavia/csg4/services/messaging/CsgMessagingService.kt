package com.soltavia.csg4.services.messaging

import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.send.request.CsgSendMessageRequest

/**
 * The messaging service: sends what the screens and the background ask it to, tells the open
 * conversation of stored or changed items, and fetches the messages waiting on the server.
 */
interface CsgMessagingService {
    fun notifyMessagingItemEvent(event: CsgMessageItemEvent, item: DbConversationItem)

    /** Stores the request's item and, once it is ready, hands it to the gateway. */
    suspend fun send(request: CsgSendMessageRequest)

    suspend fun resend(message: CsgAttachmentMessage)

    fun refreshSecurityInfo()

    /** The group's members by uid, with the names and pictures the bubbles show. */
    fun getGroupMembers(groupUid: String): Map<String, CsgGroupMemberData>

    fun getAllMessages()
}
