package com.soltavia.csg4.services.conversation

import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.services.message.CsgMessageItemEvent

/**
 * The conversation service: the members the storage tells of conversation changes.
 */
interface CsgConversationService {
    fun notifyConversationItemEvent(event: CsgMessageItemEvent, item: DbConversationItem)
    fun notifyConversationUpdated(conversation: DbConversation)
    fun notifyConversationArchived(conversation: DbConversation)
    fun notifyConversationDeleted(conversation: DbConversation)
    /** The set of conversations changed (one was removed). */
    fun notifyConversationsChanged()
}
