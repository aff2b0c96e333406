/*
 * Contract for an outgoing message step: the persistence it works on, a readiness flag, and a
 * suspending send.
 */
package com.soltavia.csg4.services.messaging.send.request

import com.soltavia.csg4.services.messaging.send.persistence.CsgSendMessagePersistence

interface CsgSendMessageRequest {
    val persistence: CsgSendMessagePersistence

    val isReady: Boolean

    suspend fun send()
}
