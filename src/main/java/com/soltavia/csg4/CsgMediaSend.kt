package com.soltavia.csg4

import android.content.Context
import android.net.Uri
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.get

/**
 * The file at [uri] goes as an attachment to the conversation of each contact whose uid is given.
 * Kept apart from CsgMediaOperations, which the storage needs before the send requests build.
 */
suspend fun CsgMediaOperations.sendMedia(mimeType: String, uri: Uri, contactUids: List<CharSequence>, context: Context) {
    val repository = CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl
    for (uid in contactUids) {
        val contact = get<CsgContactService>().getContact(uid.toString()) ?: continue
        val conversation = repository.getOrCreateConversation(contact.id)
        get<CsgMessagingService>().send(get<CsgSendRequestFactory>().attachmentRequest(uri.lastPathSegment ?: "", uri, conversation.id, mimeType))
    }
}
