package com.soltavia.csg4

import android.content.Context
import android.net.Uri
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Media work done on behalf of screens other than the conversation itself.
 */
class CsgMediaOperations : KoinComponent {

    private val contactService: CsgContactService by inject()
    private val conversationService: CsgConversationService by inject()
    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()

    /** The file at [uri] goes as an attachment to the conversation of each contact whose uid is given. */
    suspend fun sendMedia(mimeType: String, uri: Uri, contactUids: List<CharSequence>, context: Context) {
        val repository = (conversationService as ConversationServiceImpl).conversationRepository as ConversationRepositoryImpl
        for (uid in contactUids) {
            val contact = contactService.getContact(uid.toString()) ?: continue
            val conversation = repository.getOrCreateConversation(contact.id)
            messagingService.send(sendRequestFactory.attachmentRequest(uri.lastPathSegment ?: "", uri, conversation.id, mimeType))
        }
    }
}
