package com.soltavia.csg4.services.messaging

import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.loader.CsgGroupMemberDataLoader
import com.soltavia.csg4.services.messaging.send.request.CsgSendMessageRequest
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgMessagingServiceImpl : CsgMessagingService, KoinComponent {

    private val storageAgent: StorageAgent by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()

    /** The stored, changed and deleted items, by event; the open conversation listens here. */
    val itemEvents = CsgEventDispatcher<CsgMessageItemEvent, DbConversationItem>()

    override fun notifyMessagingItemEvent(event: CsgMessageItemEvent, item: DbConversationItem) {
        itemEvents.dispatch(event, item)
    }

    /**
     * A request that fails while storing or preparing its item marks it SENDFAILED; a key exchange
     * that found one already pending is not ready and goes no further.
     */
    override suspend fun send(request: CsgSendMessageRequest) {
        try {
            request.send()
            if (request.isReady) {
                CsgProvider.conversationsAgent.sendGatewayRequest(request.persistence.createGatewayRequest())
            }
        } catch (e: Exception) {
            ViewGroupUtilsApi14.a(this, "Cannot send the message", e)
            request.persistence.markSendFailed()
        }
    }

    override suspend fun resend(message: CsgAttachmentMessage) {
        send(sendRequestFactory.createRequest(message.id, message.type))
    }

    /** Messages carry no session words (calls do), so there is nothing to fetch for them. */
    override fun refreshSecurityInfo() {
    }

    override fun getGroupMembers(groupUid: String): Map<String, CsgGroupMemberData> =
        CsgGroupMemberDataLoader(storageAgent.daoSession.database, groupUid).queryAll().toMap()

    override fun getAllMessages() {
        CsgProvider.messageSyncManager.startOrDeferSync()
    }
}
