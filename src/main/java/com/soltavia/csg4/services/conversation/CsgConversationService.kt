package com.soltavia.csg4.services.conversation

import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.services.message.CsgMessageItemEvent

/**
 * The conversation service: told by the storage of conversation changes, it keeps each
 * conversation's preview up to date and tells its listeners.
 */
interface CsgConversationService {
    fun notifyConversationItemEvent(event: CsgMessageItemEvent, item: DbConversationItem)
    /** The contact's conversation, created when it has none yet. */
    fun getConversation(contactId: Long): DbConversation
    fun notifyConversationUpdated(conversation: DbConversation)
    fun notifyConversationArchived(conversation: DbConversation)
    fun notifyConversationDeleted(conversation: DbConversation)
    /** The set of conversations changed (one was removed). */
    fun notifyConversationsChanged()

    fun setConversationEventListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit)
    fun removeConversationEventListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit)
}
