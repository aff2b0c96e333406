/*
 * Prepares an outgoing key exchange for sending, either by wrapping a stored DbKeyExchange or by
 * building a new unsaved one for a conversation. It then turns that exchange into a key-up or
 * key-down gateway request carrying keyData. A failed send is written back through the injected
 * storage agent only when the exchange already has a database id.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendKeyDownGatewayRequest
import com.prireto.sc3.conversations.requests.SendKeyUpGatewayRequest
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.dao.DbMessageStatus
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * KEY_UP/KEY_DOWN persistence. [keyData] is handed to the gateway request built in
 * [createGatewayRequest].
 */
class CsgSendKeyExchangePersistence : CsgSendMessagePersistence, KoinComponent {
    val dbKeyExchange: DbKeyExchange
    val keyType: DbKeyExchangeType
    override val conversationId: Long
    var keyData: ByteArray? = null

    constructor(existingDbKeyExchange: DbKeyExchange) {
        this.dbKeyExchange = existingDbKeyExchange
        keyType = existingDbKeyExchange.exchangeType
        conversationId = existingDbKeyExchange.conversationId
    }

    /**
     * Property initializers run before a secondary constructor's body, so the injected
     * storageAgent is ready here. A null conversation is kept in the new exchange, and its id
     * stays null until it is stored.
     */
    constructor(type: DbKeyExchangeType, conversationId: Long) {
        keyType = type
        this.conversationId = conversationId

        val conversation: DbConversation? = storageAgent.conversationDao.load(this.conversationId)
        dbKeyExchange = DbKeyExchange(null, false, conversation, null, null, keyType)
        dbKeyExchange.timestampServer = Date()
    }

    override fun createGatewayRequest(): GatewayRequest {
        // Only KEY_UP selects the up request; every other exchange type falls through to the down
        // request.
        return if (dbKeyExchange.exchangeType == DbKeyExchangeType.KEY_UP) {
            SendKeyUpGatewayRequest(dbKeyExchange, keyData)
        } else {
            SendKeyDownGatewayRequest(dbKeyExchange, keyData)
        }
    }

    override fun markSendFailed() {
        // Only an already stored key exchange can be marked as failed
        if (dbKeyExchange.id != null) {
            dbKeyExchange.setStatus(DbMessageStatus.SENDFAILED)
            storageAgent.conversationItemRepository.updateItem(dbKeyExchange)
        }
    }

    val storageAgent: StorageAgent by inject()
}
