/*
 * Resends an attachment message by building a send request from its id and type for the messaging
 * service.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage

internal suspend fun CsgMessagingPresenter.resendAttachmentMessage(message: CsgAttachmentMessage) {
    val request = sendRequestFactory.createRequest(message.id, message.type)
    messagingService.send(request)
}
