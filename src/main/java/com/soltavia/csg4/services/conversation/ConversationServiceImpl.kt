package com.soltavia.csg4.services.conversation

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbConversationItem
import com.prireto.sc3.storage.repository.ConversationRepository
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.modules.conversations.CsgConversationPreviewCreator
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.messaging.loader.CsgMessageMinimalInfoLoader
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Pages of the conversations list, and each conversation's preview (text and time of its latest
 * item) and unread count, written whenever the conversation or one of its items changes.
 */
class ConversationServiceImpl : CsgConversationService, KoinComponent {

    private val storageAgent: StorageAgent by inject()
    private val messageService: CsgMessageService by inject()
    private val listeners = ConcurrentHashMap<CsgConversationEvent, MutableList<(CsgConversation) -> Unit>>()

    val daoSession: DaoSession
        get() = storageAgent.daoSession

    val conversationRepository: ConversationRepository
        get() = storageAgent.conversationRepository

    fun count(filter: String?): Long = CsgConversationLoader(daoSession.database, null, null, filter ?: "").count()

    fun fetch(limit: Int, offset: Int, filter: String?): List<CsgConversation> =
        CsgConversationLoader(daoSession.database, offset, limit, filter ?: "").queryAll()

    override fun getConversation(contactId: Long): DbConversation =
        (conversationRepository as ConversationRepositoryImpl).getOrCreateConversation(contactId)

    /**
     * The preview comes from the conversation's latest item; with none left the text is cleared
     * and the conversation keeps its date (the conversations list reads a date for each row). The
     * unread count is that of its items not read.
     */
    override fun notifyConversationUpdated(conversation: DbConversation) {
        val loader = CsgConversationPreviewLoader(daoSession.database).apply {
            condition = "WHERE CONVERSATION_ID = ?"
            // A group's keys are exchanged with the gateway's identity of the group: its events make the preview.
            includeKeyExchange = !SafeParcelWriter.f(conversation.getContact().contactStatus)
        }
        val query = loader.buildQuery()
        val arguments = Array(query.count { it == '?' }) { conversation.id.toString() }
        val preview = daoSession.database.rawQuery(query, arguments).use { if (it.moveToNext()) loader.mapRow(it) else null }
        conversation.previewText = preview?.let { CsgConversationPreviewCreator.getPreviewText(conversation.getContact(), it) }
        conversation.previewTimestamp = preview?.let { CsgConversationPreviewCreator.getPreviewDate(it) } ?: conversation.previewTimestamp
        conversation.unreadMessages = CsgMessageMinimalInfoLoader(daoSession.database, conversation.id).queryAll().count { !it.read }
        daoSession.conversationDao.update(conversation)
        dispatch(CsgConversationEvent.CONV_UPDATED, conversation)
    }

    override fun notifyConversationItemEvent(event: CsgMessageItemEvent, item: DbConversationItem) {
        item.getConversation()?.let { notifyConversationUpdated(it) }
    }

    override fun notifyConversationArchived(conversation: DbConversation) =
        dispatch(CsgConversationEvent.CONV_UPDATED, conversation)

    override fun notifyConversationDeleted(conversation: DbConversation) =
        dispatch(CsgConversationEvent.CONV_DELETED, conversation)

    /** A removed conversation took its items along. */
    override fun notifyConversationsChanged() =
        messageService.notifyMessageItemEvent(CsgMessageItemEvent.ALL_MESSAGES_DELETED, null)

    override fun setConversationEventListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeConversationEventListener(event: CsgConversationEvent, listener: (CsgConversation) -> Unit) {
        listeners[event]?.remove(listener)
    }

    private fun dispatch(event: CsgConversationEvent, conversation: DbConversation) {
        val changed = CsgConversation(
            id = conversation.id, preview = conversation.previewText, timestamp = conversation.previewTimestamp,
            unreadMsg = conversation.unreadMessages, contactId = conversation.contactId
        )
        listeners[event]?.forEach { it(changed) }
    }
}
