package com.soltavia.csg4.services.messaging

import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.messaging.send.persistence.CsgSendKeyExchangePersistence
import com.soltavia.csg4.services.messaging.send.request.CsgSendKeyExchangeMessageRequest
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import kotlinx.coroutines.runBlocking
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The messaging service for the Java side (the conversations agent and the message receiver):
 * each call sends on the caller's own thread and returns when the send is handed on.
 */
class CsgMessagingServiceBridge : KoinComponent {

    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val storageAgent: StorageAgent by inject()

    fun send(item: DbConversationItem) {
        runBlocking { messagingService.send(sendRequestFactory.createRequest(item)) }
    }

    fun sendKeyExchange(contact: DbContact, type: DbKeyExchangeType) {
        val conversation = (storageAgent.conversationRepository as ConversationRepositoryImpl).getOrCreateConversation(contact.id)
        runBlocking { messagingService.send(CsgSendKeyExchangeMessageRequest(type, CsgSendKeyExchangePersistence(type, conversation.id))) }
    }

    /** The archiver's copy of a received item; nothing while no archiver is set up. */
    fun archive(item: DbConversationItem, type: ArchiverMessageType) {
        sendRequestFactory.create(item, type)?.let { runBlocking { messagingService.send(it) } }
    }
}
