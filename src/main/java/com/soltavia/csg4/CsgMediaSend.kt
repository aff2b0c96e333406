package com.soltavia.csg4

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.prireto.sc3.activities.AttachmentViewActivity
import com.prireto.sc3.activities.VideoPlayerActivity
import com.prireto.sc3.modules.messaging.MessageType
import com.soltavia.csg4.modules.base.intents.CsgOpenGenericFileIntentBuilder
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.messaging.send.persistence.CsgForwardMessagePersistence
import com.soltavia.csg4.services.messaging.send.request.CsgForwardMessageRequest
import com.soltavia.csg4.utils.CsgMediaUtils
import java.io.File
import java.io.FileNotFoundException
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import org.koin.core.get

// Media work that goes through the messaging layer: kept apart from CsgMediaOperations, which the
// storage needs before the send requests build.

/** The file at [uri] goes as an attachment to the conversation of each contact whose uid is given. */
suspend fun CsgMediaOperations.sendMedia(mimeType: String, uri: Uri, contactUids: List<CharSequence>, context: Context) {
    val repository = CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl
    for (uid in contactUids) {
        val contact = get<CsgContactService>().getContact(uid.toString()) ?: continue
        val conversation = repository.getOrCreateConversation(contact.id)
        get<CsgMessagingService>().send(get<CsgSendRequestFactory>().attachmentRequest(uri.lastPathSegment ?: "", uri, conversation.id, mimeType))
    }
}

/** Shows a downloaded attachment: an image in the app's viewer, a video in its player, any other file in another app. */
fun CsgMediaOperations.open(attachment: CsgAttachment, context: Context) {
    context.startActivity(openIntent(attachment, context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The intent that shows the attachment; FileNotFoundException when its file is gone. */
fun CsgMediaOperations.openIntent(attachment: CsgAttachment, context: Context): Intent {
    val path = attachment.path
    if (path == null || !File(path).exists()) throw FileNotFoundException(path)
    if (attachment.attachmentType == MessageType.IMAGE) {
        return Intent(context, AttachmentViewActivity::class.java).putExtra("CONVERSATION_ITEM_ID", attachment.id)
    }
    val copy = (CsgProvider.attachmentService as AttachmentServiceImpl)
        .decryptToFile(CsgProvider.storageAgent.conversationItemRepository.loadAttachment(attachment.id), CsgPaths.getCachedAttachmentsDir())
    if (attachment.attachmentType == MessageType.VIDEO) {
        return Intent(context, VideoPlayerActivity::class.java).setData(Uri.fromFile(copy))
    }
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", copy)
    return CsgOpenGenericFileIntentBuilder(context, uri, attachment.mimeType).createChooserIntent()
}

/** Sends each attachment again, as it is stored on the vault, to each contact whose uid is given. */
suspend fun CsgMediaUtils.forwardAttachments(attachments: List<CsgAttachment>, contactUids: List<CharSequence>, context: Context) {
    val repository = CsgProvider.storageAgent.conversationRepository as ConversationRepositoryImpl
    for (uid in contactUids) {
        val contact = get<CsgContactService>().getContact(uid.toString()) ?: continue
        val conversationId = repository.getOrCreateConversation(contact.id).id
        for (attachment in attachments) {
            val item = CsgProvider.storageAgent.conversationItemRepository.loadAttachment(attachment.id) ?: continue
            get<CsgMessagingService>().send(CsgForwardMessageRequest(CsgForwardMessagePersistence(item, conversationId)))
        }
    }
}
