/*
 * Validates an attachment before opening it, showing any failure in the presenter's message view
 * and, when validation flags it, putting the stored record back to its server state; only an
 * attachment that passes validation reaches the media open call.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.open
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import java.io.FileNotFoundException

internal suspend fun CsgMessagingPresenter.openAttachmentMessage(message: CsgAttachmentMessage) {
    val attachment = (attachmentService as AttachmentServiceImpl).getAttachment(message.id)
    val validationResult = commonValidations2.validateOpen(attachment)
    if (!validationResult.success) {
        parameters.messageView.show(validationResult.message)
        // markForServer only matters on failure, and the return below still stops a failed
        // attachment from being opened.
        if (validationResult.markForServer) {
            // Reset the stored attachment so it is fetched from the server again
            val service = attachmentService as AttachmentServiceImpl
            val dbAttachment = service.storage.attachmentDao.load(message.id)
            // Setting the status and clearing localPath together drop the reference to the old
            // local copy before the item is saved.
            dbAttachment.setStatus(DbAttachmentStatus.SERVER)
            dbAttachment.localPath = null
            (service.storage.conversationItemRepository as ConversationItemRepositoryImpl).updateItem(dbAttachment)
        }
        return
    }
    try {
        mediaOperations.open(attachment, context)
    } catch (fileNotFoundException: FileNotFoundException) {
        parameters.messageView.show(context.getString(R.string.file_does_not_exist_or_invalid))
    }
}
