package com.soltavia.csg4.modules.messaging

import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversationItem
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.loader.CsgMessageLoader
import com.soltavia.csg4.services.messaging.loader.execute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

/**
 * The open conversation's items, newest first, a page at a time. [conversationId] is the contact
 * id that keys the conversation, as the messaging screen is opened with. Every stored, changed or
 * deleted item of the conversation reloads the pages shown and hands the list to [listener].
 */
class CsgMessagingListDataSource(conversationId: Long) : CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    private val storageAgent: StorageAgent by inject()
    private val conversationService: CsgConversationService by inject()
    val messagingService: CsgMessagingService by inject()

    override val coroutineContext: CoroutineContext = dispatchers.singleThread("CsgMessagingListDataSource") + Job()

    private val databaseConversationId = conversationService.getConversation(conversationId).id

    /** Items loaded so far; a page more each time the list is scrolled to its top. */
    private var limit = PAGE_SIZE

    var listener: ((List<CsgConversationItem>) -> Unit)? = null

    val onItemCreated: (DbConversationItem) -> Unit = ::onItemEvent
    val onItemChanged: (DbConversationItem) -> Unit = ::onItemEvent

    init {
        val itemEvents = (messagingService as CsgMessagingServiceImpl).itemEvents
        itemEvents.addListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, onItemCreated)
        itemEvents.addListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, onItemChanged)
        itemEvents.addListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, onItemChanged)
    }

    suspend fun initialFetch() = withContext(coroutineContext) {
        limit = PAGE_SIZE
        fetch()
    }

    suspend fun loadMore() = withContext(coroutineContext) {
        limit += PAGE_SIZE
        fetch()
    }

    fun fetch() {
        val items = CsgMessageLoader(storageAgent.daoSession.database, databaseConversationId, 0, limit).execute()
        listener?.invoke(items)
    }

    private fun onItemEvent(item: DbConversationItem) {
        if (item.conversationId == databaseConversationId) {
            launch { fetch() }
        }
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
