/*
 * Writes a key exchange conversation item for a conversation. The item is filled with the user's
 * formatted public key fingerprint and public key data, then added to or updated in the
 * conversation item repository. isReady becomes true only after send completes that write. For
 * KEY_UP, a new item is not written when the conversation already has a pending key exchange.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgSendKeyExchangePersistence
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.storage.dao.DbKeyExchangeType
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.utils.Utils
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSendKeyExchangeMessageRequest(
    val keyExchangeType: DbKeyExchangeType,
    override val persistence: CsgSendKeyExchangePersistence
) : KoinComponent, CsgSendMessageRequest {
    private val userCryptoDetails by inject<UserCryptoDetails>()
    /**
     * Set only at the end of send. It stays false when the KEY_UP check returns early.
     */
    var exchanged = false

    override val isReady get() = exchanged

    override suspend fun send() {
        if(keyExchangeType == DbKeyExchangeType.KEY_UP){
            // Only an item without an id, which is not yet stored, checks for a pending exchange.
            // An item that already has an id is never treated as stale.
            val staleExists = if(persistence.dbKeyExchange.id == null){
                (persistence.storageAgent.conversationItemRepository as ConversationItemRepositoryImpl)
                    .hasPendingKeyExchange(persistence.conversationId)
            }else{
                false
            }
            if(staleExists){
                return
            }
        }
        val fingerprint = userCryptoDetails.computePublicKeyString().let { Utils.formatKey(it) }
        val inUseServerKey = userCryptoDetails.publicKey
        persistence.dbKeyExchange.fingerprint = fingerprint
        persistence.keyData = inUseServerKey
        // A null id means the item has not been stored yet, so it is added. Otherwise the existing
        // item is updated with the new fingerprint and key.
        if(persistence.dbKeyExchange.id == null){
            (persistence.storageAgent.conversationItemRepository
                    as ConversationItemRepositoryImpl).addItem(persistence.dbKeyExchange)
        } else {
            (persistence.storageAgent.conversationItemRepository
                    as ConversationItemRepositoryImpl).updateItem(persistence.dbKeyExchange)
        }
        exchanged = true
    }
}
