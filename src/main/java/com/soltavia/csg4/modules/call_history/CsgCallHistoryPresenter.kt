/*
 * Drives a paged call-history screen by building one parameters object whose filter and click
 * callbacks either set intent or dialog state and notify the observer, or start a call. Its paged
 * data source reads the current filter string on each load. Message and conversation service
 * events invalidate that source so the list reloads. Listeners are registered at construction and
 * removed in detach, which also cancels running coroutines; attach only stores the observer.
 */
package com.soltavia.csg4.modules.call_history

import android.content.Context
import androidx.paging.PagedList
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.conversation.CsgConversationEvent
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.message.MessageServiceImpl
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.prireto.sc3.storage.dao.DbCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgCallHistoryPresenter(private val context: Context) : CsgFragmentPresenter<CsgCallHistoryParameters>(), CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    /**
     * The Job makes every launch a child of this scope, so cancelChildren in detach stops them
     * without cancelling the scope itself.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + Job()

    private val messageService: CsgMessageService by inject()
    private val conversationService: CsgConversationService by inject()
    private val callService: CsgCallService by inject()

    /**
     * Each listener ignores its argument; any matching event only forces the data source to
     * reload.
     */
    private val callRecordListener: (callId: Long) -> Unit = { parameters.callRecordData.invalidateSource() }
    private val itemsDeletedListener: (deleted: Boolean) -> Unit = { parameters.callRecordData.invalidateSource() }
    private val conversationListener: (conversation: CsgConversation) -> Unit = { parameters.callRecordData.invalidateSource() }

    /**
     * Read through the property reference handed to the data source, so each reload sees the
     * latest filter; a null filter is stored as an empty string.
     */
    private var filterString = ""

    private val parameters: CsgCallHistoryParameters = CsgCallHistoryParameters().apply {
        filterListener = {
            filterString = it ?: ""
            callRecordData.invalidateSource()
        }
        profileClickListener = { conversationId ->
            intent = CsgNavigationUtils.createDetailIntent(context, conversationId)
            notifyObserver()
        }
        callClickListener = {
            startCall(it)
        }
        deleteClickListener = { callRecord ->
            dialogBuilder = CsgDialogUtils.getCallRecordDialogBuilder(context) {
                // This lambda is passed to the dialog builder, so the stored call is loaded by the
                // record id and deleted only if that builder invokes it.
                val service = messageService as MessageServiceImpl
                val call: DbCall = service.storageAgent.callDao.load(callRecord.id)
                service.deleteCall(call)
            }
            notifyObserver()
        }

        // Pages hold 100 rows with placeholders, and the first load is hinted at 300 rows, that is
        // three pages.
        val config = PagedList.Config.Builder()
                .setPageSize(100)
                .setEnablePlaceholders(true)
                .setInitialLoadSizeHint(300)
                .build()

        callRecordData = CsgCallHistoryDataSource.create(config,
                {
                    // The data source reports whether the result is empty; notifyObserver is
                    // launched on this scope so it runs on dispatchers.main.
                    empty = it
                    launch { notifyObserver() }
                },
                ::filterString
        )
    }

    override fun getParameters(): CsgCallHistoryParameters = parameters

    /**
     * This block follows the parameters initializer, so parameters already exists before any
     * listener registered here can fire.
     */
    init {
        messageService.apply {
            setMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, callRecordListener)
            setMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, callRecordListener)
            setMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, callRecordListener)
            setMessageItemTypeEventListener(CsgMessageItemEvent.ALL_MESSAGES_DELETED, itemsDeletedListener)
        }

        conversationService.apply {
            setConversationEventListener(CsgConversationEvent.CONV_DELETED, conversationListener)
        }
    }

    override fun detach() {
        super.detach()
        // Only cancels coroutines already running; the listeners below are then removed so later
        // events no longer invalidate the source.
        coroutineContext.cancelChildren()
        messageService.apply {
            removeMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, callRecordListener)
            removeMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, callRecordListener)
            removeMessageItemEventListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, callRecordListener)
            removeMessageItemTypeEventListener(CsgMessageItemEvent.ALL_MESSAGES_DELETED, itemsDeletedListener)
        }

        conversationService.apply {
            removeConversationEventListener(CsgConversationEvent.CONV_DELETED, conversationListener)
        }
    }

    override fun attach(observer: CsgObserver<CsgCallHistoryParameters>) {
        // Stores the observer that notifyObserver reports to; listeners are not registered here
        // because the constructor already did it.
        parameters.observer = observer
    }

    private fun startCall(uid: String) {
        launch {
            (callService.startCall(uid) as? CsgStartCallResponse.Error)?.let {
                parameters.title = it.message
                parameters.notifyObserver()
            }
        }
    }
}
