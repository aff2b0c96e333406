/*
 * Contract for a pending outgoing item: its conversation, its gateway request, and failure
 * marking.
 */
package com.soltavia.csg4.services.messaging.send.persistence

import com.prireto.sc3.conversations.requests.GatewayRequest

interface CsgSendMessagePersistence {
    val conversationId: Long
    fun createGatewayRequest(): GatewayRequest
    fun markSendFailed()
}
