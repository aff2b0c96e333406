/*
 * Holds the query parameters and a map from a combined type-and-id key to loaded messages.
 * putMessage stores each message under buildKey, and execute looks references up with the same
 * key.
 */
package com.soltavia.csg4.services.messaging.loader

import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.utils.Utils
import net.sqlcipher.database.SQLiteDatabase

class CsgMessageLoader(val database: SQLiteDatabase, val conversationId: Long?, val offset: Int?, val limit: Int?) {
    val messagesByKey = mutableMapOf<Long, CsgMessage>()

    /**
     * The ordinal is shifted by one, so even the first type contributes 1 rather than 0.
     */
    fun buildKey(type: DbConversationItemType, id: Long): Long { return Utils.concatenateDigits((type.ordinal + 1).toLong(), id) }
}

fun CsgMessageLoader.putMessage(message: CsgMessage, type: DbConversationItemType) {
    messagesByKey[buildKey(type, message.id)] = message
}
