/*
 * Sends a text DTO by building a request from its id and message type, the same way attachment
 * resends do.
 */
package com.soltavia.csg4.modules.messaging.presenters

import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO

internal suspend fun CsgMessagingPresenter.sendTextDto(messageDto: CsgTextMessageDTO) {
    val request = sendRequestFactory.createRequest(messageDto.id, messageDto.messageType)
    messagingService.send(request)
}
