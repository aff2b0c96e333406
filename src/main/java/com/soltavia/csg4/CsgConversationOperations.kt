/*
 * Sends texts to several contacts and maps a call's end cause and direction to a string and an
 * icon resource. Its four services come from Koin lazily, so they must be defined there before the
 * first sendText. statusText reads its strings through the application context.
 */
package com.soltavia.csg4

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Conversation work done on behalf of screens other than the conversation itself: texts sent to
 * several contacts, and the words for a call's outcome.
 */
class CsgConversationOperations : KoinComponent {

    private val contactService: CsgContactService by inject()
    private val conversationService: CsgConversationService by inject()
    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()

    /** Each text goes, in order, to the conversation of each contact whose uid is given. */
    suspend fun sendText(texts: List<String>, contactUids: List<CharSequence>, context: Context) {
        // Both casts need the Impl classes behind the service and its repository.
        val repository = (conversationService as ConversationServiceImpl).conversationRepository as ConversationRepositoryImpl
        for (uid in contactUids) {
            // A uid with no contact is skipped without error.
            val contact = contactService.getContact(uid.toString()) ?: continue
            // A contact without a conversation gets one, even before any text is sent.
            val conversation = repository.getOrCreateConversation(contact.id)
            // Example: texts [a, b] to uids [x, y] are sent in the order x:a, x:b, y:a, y:b.
            texts.forEach { messagingService.send(sendRequestFactory.textRequest(it, conversation.id)) }
        }
    }

    /**
     * The strings follow the application context's locale. Every cause has a branch, so a new
     * cause must be added here.
     */
    fun statusText(status: CsgDisconnectCause): String = MainApplication.appContext.getString(
        when (status) {
            CsgDisconnectCause.BUSY -> R.string.call_busy
            // UNKNOWN and ERROR show the same text.
            CsgDisconnectCause.UNKNOWN, CsgDisconnectCause.ERROR -> R.string.call_error
            CsgDisconnectCause.REJECTED -> R.string.call_rejected
            CsgDisconnectCause.SUCCESS -> R.string.successful_call
            CsgDisconnectCause.CANCELLED -> R.string.call_canceled
            CsgDisconnectCause.LOST_CONNECTION -> R.string.lost_connection
            CsgDisconnectCause.CALLEE_OFFLINE -> R.string.contact_unavailable
            CsgDisconnectCause.CALL_DISCONNECT_NO_ANSWER -> R.string.no_answer
            // A timeout shows as a missed call, which is a different text from no answer above.
            CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT -> R.string.missed_call
            CsgDisconnectCause.UNSUPPORTED_CODECS -> R.string.unsupported_codec
            CsgDisconnectCause.UNSUPPORTED_CRYPTO -> R.string.unsupported_crypto
            CsgDisconnectCause.ANSWERED_ELSEWHERE -> R.string.answered_elsewhere
            CsgDisconnectCause.IN_CALL -> R.string.in_call
        }
    )

    /** A call record's icon: the call's direction, as the call history shows it. */
    fun getCallStatusIcon(call: CsgCallMessageDTO): Int =
        if (call.isIncoming) R.drawable.ic_call_received else R.drawable.ic_call_made
}
