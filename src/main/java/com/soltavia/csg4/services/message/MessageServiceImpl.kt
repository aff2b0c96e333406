package com.soltavia.csg4.services.message

import com.prireto.sc3.eventbus.events.conversations.OnOutgoingItemStatusUpdatedEvent
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.conversation.CsgConversationService
import de.greenrobot.event.EventBus
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells listeners of stored, changed and deleted items, and gives the call history its records.
 */
class MessageServiceImpl : CsgMessageService, KoinComponent {

    val storageAgent: StorageAgent by inject()
    private val conversationService: CsgConversationService by inject()
    private val itemListeners = ConcurrentHashMap<CsgMessageItemEvent, MutableList<(Long) -> Unit>>()
    private val typeListeners = ConcurrentHashMap<CsgMessageItemEvent, MutableList<(Boolean) -> Unit>>()

    override fun notifyMessageItemEvent(event: CsgMessageItemEvent, itemId: Long?) {
        if (itemId != null) {
            itemListeners[event]?.forEach { it(itemId) }
        } else {
            typeListeners[event]?.forEach { it(true) }
        }
    }

    override fun setMessageItemEventListener(event: CsgMessageItemEvent, listener: (Long) -> Unit) {
        itemListeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeMessageItemEventListener(event: CsgMessageItemEvent, listener: (Long) -> Unit) {
        itemListeners[event]?.remove(listener)
    }

    override fun setMessageItemTypeEventListener(event: CsgMessageItemEvent, listener: (Boolean) -> Unit) {
        typeListeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeMessageItemTypeEventListener(event: CsgMessageItemEvent, listener: (Boolean) -> Unit) {
        typeListeners[event]?.remove(listener)
    }

    /** A page of the call history, newest first, of the calls whose contact's name matches [filter]. */
    fun fetchCallRecords(offset: Int, limit: Int, filter: String): List<CsgCallRecord> =
        CallRecordLoader(storageAgent.callDao.database, offset, limit, filter).queryAll()

    /** The item with [guid] takes the status that the server gives for it; a change is posted, as a failed send's is. */
    fun updateMessageStatus(guid: String, status: DbMessageStatus) {
        val item = storageAgent.conversationItemRepository.findItemByGuid(guid) ?: return
        if (item.status == status) return
        item.status = status
        storageAgent.conversationItemRepository.updateItem(item)
        EventBus.getDefault().post(OnOutgoingItemStatusUpdatedEvent(status, item))
    }

    /** The call leaves the history and its conversation's preview. */
    fun deleteCall(call: DbCall) {
        val conversation = call.getConversation()
        storageAgent.callDao.delete(call)
        notifyMessageItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, call.id)
        conversation?.let { conversationService.notifyConversationUpdated(it) }
    }
}
