package com.soltavia.csg4.services.messaging.send.request

import android.net.Uri

/**
 * Builds the send request for new texts and files (the members that the parts in the build call).
 */
interface CsgSendRequestFactory {
    fun attachmentRequest(fileName: String, uri: Uri, conversationId: Long, mimeType: String): CsgSendMessageRequest
}
