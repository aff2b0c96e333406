/*
 * Keeps selection state on the message objects themselves, in the list the screen passes in, and
 * turns it into a mode flag and the set of enabled actions. toggleSelection and clearSelection
 * switch selection mode as the selected count crosses zero. A switch redraws all rows; otherwise
 * only the tapped row is redrawn. Each also posts the count and whether delete, copy and forward
 * apply. The suspend actions load stored rows by message id to delete them with notifications,
 * export attachments, or forward a copy to another contact's conversation, and the scope runs on
 * the io dispatcher under one Job.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.content.ClipboardManager
import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingSelectionParameters
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentExportCommand
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import com.soltavia.csg4.services.messaging.send.request.CsgForwardMessageRequest
import com.prireto.sc3.modules.messaging.MessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

/**
 * The messages picked on the conversation screen (long press, then taps) and what is done with
 * them: delete, copy, export, forward. [conversationId] is the contact id that keys the
 * conversation.
 */
class CsgMessagingSelectionPresenter(private val conversationId: Long) : CoroutineScope, KoinComponent {

    private val dispatchers: CsgDispatchers by inject()
    private val storageAgent: StorageAgent by inject()
    private val messagingService: CsgMessagingService by inject()
    private val conversationService: CsgConversationService by inject()
    private val attachmentService: CsgAttachmentService by inject()
    val navigationIntents: CsgNavigationIntents by inject()
    val context: Context by inject()

    /**
     * Coroutines launched from this scope run on the io dispatcher, under a Job that belongs to
     * this presenter.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    val parameters = CsgMessagingSelectionParameters()

    val clipboard: ClipboardManager
        get() = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * True while at least one message is selected; only setSelectionMode changes it.
     */
    var isSelectionMode = false
        private set

    /** Told of the ids of the items whose look changed, so their rows are drawn again. */
    var itemsUpdatedListener: (List<Long>) -> Unit = {}

    /** Told whether the call buttons may show: not while selecting. */
    var callButtonsListener: (Boolean) -> Unit = {}

    fun getSelectedMessages(list: List<CsgConversationItem>): List<CsgMessage> =
        list.filterIsInstance<CsgMessage>().filter { it.isSelected }

    /** Texts and attachments can be forwarded, as long as something is selected. */
    fun canForward(messages: List<CsgMessage>) =
        messages.isNotEmpty() && messages.all { it is CsgTextMessageDTO || it is CsgAttachmentMessage }

    /**
     * Only text messages qualify, so one attachment or call row in the selection turns copy off.
     */
    fun canCopy(messages: List<CsgMessage>) = messages.isNotEmpty() && messages.all { it is CsgTextMessageDTO }

    /**
     * Expects a text message; any other kind throws ClassCastException.
     */
    fun copyTextOf(message: CsgMessage) = (message as CsgTextMessageDTO).content

    /** Picks or drops one message; the first pick starts selecting and the last drop ends it. */
    fun toggleSelection(list: List<CsgConversationItem>, message: CsgMessage) {
        // The flag is flipped before counting, so the count includes this tap. Tapping one message
        // with nothing selected gives a count of 1, turns the mode on and redraws every row. A
        // second tap redraws only that row. Dropping both gives 0 and turns the mode off.
        message.isSelected = !message.isSelected
        val selected = getSelectedMessages(list)
        if (isSelectionMode != selected.isNotEmpty()) {
            setSelectionMode(list, selected.isNotEmpty())
        } else {
            itemsUpdatedListener(listOf(message.id))
        }
        updateActions(selected)
    }

    /**
     * Every row is redrawn and a zero count posted, even when nothing was selected.
     */
    fun clearSelection(list: List<CsgConversationItem>) {
        list.filterIsInstance<CsgMessage>().forEach { it.isSelected = false }
        setSelectionMode(list, false)
        updateActions(emptyList())
    }

    /**
     * Each message is loaded by id and row type; one no longer stored is skipped without notice.
     * An attachment also has its content at item.path removed. Notifications go per item, so five
     * messages send five deleted events and five conversation updates.
     */
    suspend fun deleteMessages(messages: List<CsgMessage>) {
        val repository = storageAgent.conversationItemRepository as ConversationItemRepositoryImpl
        for (message in messages) {
            val item = repository.loadItem(message.id, itemTypeOf(message)) ?: continue
            when (item) {
                is DbMessage -> storageAgent.messageDao.delete(item)
                is DbKeyExchange -> storageAgent.keyExchangeDao.delete(item)
                is DbCall -> storageAgent.callDao.delete(item)
                is DbAttachment -> {
                    storageAgent.attachmentDao.delete(item)
                    CsgProvider.contentManager.deleteContent(item.path)
                }
            }
            messagingService.notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, item)
            conversationService.notifyConversationUpdated(item.conversation)
        }
    }

    /** The selected attachments go to the device's shared storage. */
    suspend fun export(list: List<CsgConversationItem>) {
        // The selection is read before clearSelection, which would otherwise leave nothing to
        // export.
        val attachments = getSelectedMessages(list).filterIsInstance<CsgAttachmentMessage>()
        clearSelection(list)
        for (message in attachments) {
            val attachment = storageAgent.attachmentDao.load(message.id) as DbAttachment
            CsgAttachmentExportCommand().export((attachmentService as AttachmentServiceImpl).toCsgAttachment(attachment))
        }
    }

    suspend fun sendForwardedMessage(contactId: Int, message: CsgTextMessageDTO) {
        forward(contactId, storageAgent.messageDao.load(message.id) as DbMessage)
    }

    suspend fun sendForwardedAttachment(contactId: Int, message: CsgAttachmentMessage) {
        forward(contactId, storageAgent.attachmentDao.load(message.id) as DbAttachment)
    }

    /**
     * contactId is widened to Long to find the conversation keyed by that contact. The stored
     * original and that conversation's id go to the persistence inside the request.
     */
    private suspend fun forward(contactId: Int, original: DbMessageApiItem) {
        val conversation = conversationService.getConversation(contactId.toLong())
        messagingService.send(CsgForwardMessageRequest(CsgForwardMessagePersistence(original, conversation.id)))
    }

    /**
     * Every message row is flagged and redrawn, since each one shows or hides its selection
     * controls. Call buttons show only when not selecting.
     */
    private fun setSelectionMode(list: List<CsgConversationItem>, selecting: Boolean) {
        isSelectionMode = selecting
        val messages = list.filterIsInstance<CsgMessage>()
        messages.forEach { it.isSelectionEnabled = selecting }
        parameters.selectionEnabled.postValue(selecting)
        callButtonsListener(!selecting)
        itemsUpdatedListener(messages.map { it.id })
    }

    /**
     * With one text and one attachment selected, the count is 2, delete is on, copy is off and
     * forward is on.
     */
    private fun updateActions(selected: List<CsgMessage>) {
        parameters.selectedCount.postValue(selected.size)
        parameters.deleteEnabled.postValue(selected.isNotEmpty())
        parameters.copyEnabled.postValue(canCopy(selected))
        parameters.forwardEnabled.postValue(canForward(selected))
    }

    /**
     * Chooses the table loadItem reads. Attachment kinds are tested by isAttachment after the
     * exact types, and any other type is looked up as ECS_NOTIFICATION.
     */
    private fun itemTypeOf(message: CsgMessage) = when {
        message.type == MessageType.TEXT -> DbConversationItemType.MESSAGE
        message.type == MessageType.KEY_EXCHANGE -> DbConversationItemType.KEY_EXCHANGE
        message.type == MessageType.CALL_RECORD -> DbConversationItemType.CALL
        message.type.isAttachment -> DbConversationItemType.ATTACHMENT
        else -> DbConversationItemType.ECS_NOTIFICATION
    }
}
