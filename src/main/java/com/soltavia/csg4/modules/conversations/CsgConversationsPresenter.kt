/*
 * Runs a paged conversation list: one CsgConversationsParameters object carries data, callbacks
 * and navigation results between this presenter and its view. Conversation, contact and
 * message-deletion events, plus filter changes, invalidate the paged source so it reloads. Click
 * handlers place an intent or dialog builder on the parameters and then call notifyObserver to
 * tell the observer stored by attach. Service listeners are registered in init and removed in
 * detach.
 */
package com.soltavia.csg4.modules.conversations

import android.content.Context
import androidx.paging.Config
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgFragmentPresenter
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactEvent
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.services.conversation.CsgConversationEvent
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgConversationsPresenter(
  private val context: Context
) : CsgFragmentPresenter<CsgConversationsParameters>(), CoroutineScope, KoinComponent {
  private val dispatchers: CsgDispatchers by inject()

  /**
   * Main dispatcher plus its own Job, so work started with launch here runs on the main thread.
   */
  override val coroutineContext: CoroutineContext = dispatchers.main + Job()

  /**
   * Passed as a property reference at the data source's creation, so each load reads the current
   * value rather than the value at init time.
   */
  private var filterString = ""
  /**
   * Starts true, so a move to position 0 can trigger a refresh before any scroll state has been
   * reported.
   */
  var scrolled = true

  private val parameters = CsgConversationsParameters()

  private val conversationService = CsgProvider.conversationService

  /**
   * All four listeners only invalidate the source. They are kept in fields so detach can pass the
   * same references back when removing them.
   */
  private val messagesDeletedListener = { _: Boolean ->
    parameters.conversationData.invalidateSource()
  }

  private val conversationUpdatedListener = { _: CsgConversation ->
    parameters.conversationData.invalidateSource()
  }

  private val conversationDeletedListener = { _: CsgConversation ->
    parameters.conversationData.invalidateSource()
  }

  private val contactUpdatedListener = { _: CsgContact ->
    parameters.conversationData.invalidateSource()
  }

  init {
    conversationService.setConversationEventListener(CsgConversationEvent.CONV_UPDATED, conversationUpdatedListener)
    conversationService.setConversationEventListener(CsgConversationEvent.CONV_DELETED, conversationDeletedListener)
    CsgProvider.contactService.addListener(CsgContactEvent.CONTACT_UPDATED, contactUpdatedListener)
    CsgProvider.messageService.setMessageItemTypeEventListener(CsgMessageItemEvent.ALL_MESSAGES_DELETED, messagesDeletedListener)

    // A null filter becomes "", then the source is invalidated so the next load uses the new text.
    parameters.filterListener = { changedFilterString: String? ->
      filterString = changedFilterString ?: ""
      parameters.conversationData.invalidateSource()
    }

    // Both click paths store an intent and notify, but call different helpers with the arguments
    // in a different order.
    parameters.profileClickListener = { conversationId: Long ->
      parameters.intent = CsgNavigationUtils.createDetailIntent(context, conversationId)
      parameters.notifyObserver()
    }

    parameters.conversationClickListener = { conversationId: Long ->
      parameters.intent = CsgNavigationUtils.createDetailIntentById(conversationId, context)
      parameters.notifyObserver()
    }

    parameters.itemLongClickListener = { conversationId: Long ->
      // Dialog option 0 deletes the conversation, option 1 archives it
      parameters.dialogBuilder = CsgDialogUtils.getConversationItemDialogBuilder(context) { which: Int ->
        when (which) {
          0 -> {
            // Casts the service to its concrete class to reach the DAO session and repository; any
            // other implementation makes this cast fail.
            val impl = conversationService as ConversationServiceImpl
            val daoSession = impl.daoSession
            // A conversation id with no stored row throws instead of silently doing nothing.
            val conversation: DbConversation = daoSession.conversationDao.load(conversationId)
              ?: throw Exception("Trying to delete null conversation")
            (impl.conversationRepository as ConversationRepositoryImpl).deleteConversation(conversation)
          }
          1 -> {
            val impl = conversationService as ConversationServiceImpl
            val daoSession = impl.daoSession
            val conversation: DbConversation = daoSession.conversationDao.load(conversationId)
              ?: throw Exception("Trying to archive null conversation")
            (impl.conversationRepository as ConversationRepositoryImpl).archiveConversation(conversation)
          }
        }
      }

      parameters.notifyObserver()
    }

    parameters.scrollListener = { scrolledNow: Boolean ->
      scrolled = scrolledNow
    }

    // Only a move to the top while scrolled asks for a refresh: scrolled true and position 0 sets
    // the event, while position 3 or scrolled false do nothing.
    parameters.onItemMoved = { position: Int ->
      if (scrolled && position == 0) {
        parameters.refreshEvent.setValue(true)
      }
    }

    // Pages hold 100 items, and the first load hint of 300 covers three pages; placeholders let
    // the list know its full size before all pages arrive.
    val config = Config(pageSize = 100, enablePlaceholders = true, initialLoadSizeHint = 300)
    parameters.conversationData = CsgConversationsDataSource.create(config, {
      // The callback gets the empty flag and may run off the main thread, so the notify is
      // launched in this main-dispatcher scope.
      parameters.isEmpty = it
      launch {
        parameters.notifyObserver()
      }
    }, this::filterString)
  }

  override fun getParameters() = parameters

  /**
   * Removes exactly the listener objects registered in init.
   */
  override fun detach() {
    super.detach()
    conversationService.removeConversationEventListener(CsgConversationEvent.CONV_UPDATED, conversationUpdatedListener)
    conversationService.removeConversationEventListener(CsgConversationEvent.CONV_DELETED, conversationDeletedListener)
    CsgProvider.contactService.removeListener(CsgContactEvent.CONTACT_UPDATED, contactUpdatedListener)
    CsgProvider.messageService.removeMessageItemTypeEventListener(CsgMessageItemEvent.ALL_MESSAGES_DELETED, messagesDeletedListener)
  }

  /**
   * Only stores the observer; notifyObserver calls made before this have no observer to reach.
   */
  override fun attach(observer: CsgObserver<CsgConversationsParameters>) {
    parameters.observer = observer
  }
}
