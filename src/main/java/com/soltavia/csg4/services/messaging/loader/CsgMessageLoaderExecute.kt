package com.soltavia.csg4.services.messaging.loader

import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.prireto.sc3.storage.dao.DbConversationItemType

/**
 * The result keeps the order of the reference list. Each item type is fetched with one query over
 * all its ids.
 */
fun CsgMessageLoader.execute(): List<CsgMessage> {
    // Step 1 - load messages references. Load ids grouped by message type
    val messagesRefs = CsgMessageReferenceLoader(database, conversationId, offset, limit).queryAll()
    // Types with no references have no map entry, so their loader is never run.
    val messagesRefsIdsMap = messagesRefs.groupBy { it.type }

    // Step 2.1 - load calls
    messagesRefsIdsMap[DbConversationItemType.CALL.code]?.map { it.id }?.let {callIds ->
        CsgCallMessageLoader(database, callIds).queryAll().onEach { putMessage(it, DbConversationItemType.CALL) }
    }

    // Step 2.2 - load text messages
    messagesRefsIdsMap[DbConversationItemType.MESSAGE.code]?.map { it.id }?.let { txtMsgIds ->
        CsgTextMessageLoader(database, txtMsgIds).queryAll().onEach { putMessage(it, DbConversationItemType.MESSAGE) }
    }

    // Step 2.3 - load key exchange
    messagesRefsIdsMap[DbConversationItemType.KEY_EXCHANGE.code]?.map { it.id }?.let { kxMsgIds ->
        CsgKeyExchangeMessageLoader(database, kxMsgIds).queryAll().onEach { putMessage(it, DbConversationItemType.KEY_EXCHANGE) }
    }

    // Step 2.4 - load attachments
    messagesRefsIdsMap[DbConversationItemType.ATTACHMENT.code]?.map { it.id }?.let { attachmentIds ->
        CsgAttachmentMessageLoader(database, attachmentIds).queryAll().onEach { putMessage(it, DbConversationItemType.ATTACHMENT) }
    }

    // Step 2.5 - load ecs notification
    messagesRefsIdsMap[DbConversationItemType.ECS_NOTIFICATION.code]?.map { it.id }?.let { notifIds ->
        CsgNotificationMessageLoader(database, notifIds).queryAll().onEach { putMessage(it, DbConversationItemType.ECS_NOTIFICATION) }
    }

    // finally reduce all message groups by sorting them according to messageRef
    return messagesRefs.map {
        // Throws if a reference has no loaded message, for example a type without a step above or
        // an id missing from its table.
        messagesByKey[buildKey(DbConversationItemType.getType(it.type), it.id)] ?: throw Exception("Reference was loaded, but no concrete message was found")
    }
}
