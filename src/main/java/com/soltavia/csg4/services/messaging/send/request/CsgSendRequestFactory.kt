package com.soltavia.csg4.services.messaging.send.request

import android.net.Uri
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbConversationItem

/**
 * Builds the send request for new texts and files, for stored items sent again, and for the
 * archiver's copies.
 */
interface CsgSendRequestFactory {
    fun textRequest(text: String, conversationId: Long): CsgSendMessageRequest

    fun attachmentRequest(fileName: String, uri: Uri, conversationId: Long, mimeType: String, quality: Float? = null): CsgSendMessageRequest

    fun createRequest(id: Long, type: MessageType): CsgSendMessageRequest

    fun createRequest(item: DbConversationItem): CsgSendMessageRequest

    fun create(item: DbConversationItem, type: ArchiverMessageType): CsgSendMessageRequest?
}
