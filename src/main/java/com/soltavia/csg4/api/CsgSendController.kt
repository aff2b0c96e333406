/*
 * Turns each GatewayRequest from the gateway into a send job, either an attachment upload or an
 * encrypted message, and starts it. Each started job is kept in pendingRequests under its request
 * id until it fails or is cancelled. Status changes are written to the item and saved through the
 * storage agent's repository. The controller passes itself to every job it creates.
 */
package com.soltavia.csg4.api

import androidx.transition.ViewGroupUtilsApi14
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentRequest
import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbKeyExchange
import com.prireto.sc3.storage.dao.DbMessage
import com.prireto.sc3.storage.dao.DbMessageApiItem
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.strategies.JobCompletionListener
import com.prireto.sc3.strategies.SendMessageJob
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.soltavia.csg4.api.vault.CsgJob
import com.soltavia.csg4.api.vault.CsgSendAttachmentJob
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the gateway's requests into send jobs and keeps them until the server answers.
 */
class CsgSendController : JobCompletionListener, KoinComponent {

    /**
     * Injected lazily through Koin. It is only used to save changed items.
     */
    private val storageAgent: StorageAgent by inject()
    val fileOperations: Lazy<CsgFileOperations> = inject()

    /** The jobs under way, by the request id the server answers with. */
    val pendingRequests: MutableMap<String, CsgJob> = ConcurrentHashMap()

    /**
     * Attachments upload first; other items are encrypted to the contact's key, and wait in
     * PENDING_KX while the contact has none. Key exchanges carry the key itself.
     */
    fun send(proposal: GatewayRequest) {
        // Attachments skip the key check below. Their key is the request's remoteId, or the item's
        // requestId when that is null.
        val item = proposal.conversationItem
        if (proposal is SendAttachmentGatewayRequest) {
            val request = SendAttachmentRequest(item as DbAttachment)
            request.subject = proposal.remoteId
            start(CsgSendAttachmentJob(request, this), request.remoteId ?: item.requestId)
            return
        }
        // A key exchange (KEY_UP or KEY_DOWN) goes as its plain body, so it needs no contact key.
        val isKeyExchange = proposal.mimeType == MessagingAPI.MimeType.KEY_UP || proposal.mimeType == MessagingAPI.MimeType.KEY_DOWN
        val contactKey = proposal.contact.findKey("score")?.keyData
        // The item waits in PENDING_KX with no job started and nothing added to pendingRequests.
        if (!isKeyExchange && contactKey == null) {
            updateStatus(item, DbMessageStatus.PENDING_KX)
            return
        }
        val request = SendRequest()
        request.tag = proposal.contact.uid
        request.mimeType = proposal.mimeType
        request.type = proposal.messageType
        request.textValue = if (isKeyExchange) proposal.body else {
            // The body is signed with the user's private key and encrypted to contactKey, and the
            // result's bytes are read as UTF-8. The non-null assertion holds because the early
            // return above covers a null key outside key exchanges.
            val cryptoCore = (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore as sCore
            String(cryptoCore.signAndEncrypt(proposal.body, CsgProvider.userCryptoDetails.privateKey, contactKey!!).data, Charsets.UTF_8)
        }
        request.timestampMillis = System.currentTimeMillis()
        // The pendingRequests key comes from the item's own requestId for messages and key
        // exchanges, and from proposal.content for any other item.
        request.remoteId = when (item) {
            is DbMessage -> item.requestId
            is DbKeyExchange -> item.requestId
            else -> proposal.content
        }
        request.itemGuid = proposal.content
        request.conversationItem = item
        request.archiverType = proposal.archiverType
        request.sortTime = proposal.timestamp
        request.subject = proposal.remoteId
        // SENDING is saved before the job starts, so a later failure callback overwrites it.
        updateStatus(item, DbMessageStatus.SENDING)
        start(SendMessageJob(request, this), request.remoteId)
    }

    /** Stops the job for this request id, if one is under way. */
    fun cancel(requestId: String) {
        // remove returns the job, so a second cancel with the same id finds nothing and does
        // nothing.
        pendingRequests.remove(requestId)?.cancel()
    }

    /**
     * Sets the status and saves the attachment at once.
     */
    fun updateAttachmentStatus(attachment: DbAttachment, status: DbAttachmentStatus) {
        attachment.setAttachmentStatus(status)
        storageAgent.conversationItemRepository.updateItem(attachment)
    }

    /** A lost connection leaves the item to the next resend; any other failure marks it failed. */
    fun onJobFailed(job: CsgJob, reason: CsgJobFailureReason) {
        // The job rebuilds its SendRequest, which supplies both the id to drop and the item to
        // mark.
        val request = job.createSendRequest()
        request.remoteId?.let { pendingRequests.remove(it) }
        ViewGroupUtilsApi14.logDebug(this, "Send failed ($reason) for ${request.remoteId}")
        updateStatus(request.conversationItem,
            if (reason == CsgJobFailureReason.BAD_CONNECTION) DbMessageStatus.NONE else DbMessageStatus.SENDFAILED)
    }

    private fun start(job: CsgJob, requestId: String?) {
        // The job is registered before it starts, so an early failure can still remove it. A null
        // id leaves the job untracked and out of reach of cancel.
        requestId?.let { pendingRequests[it] = job }
        job.start()
    }

    private fun updateStatus(item: Any?, status: DbMessageStatus) {
        // Any other item type, or null, is left unchanged and unsaved.
        if (item is DbMessageApiItem) {
            item.setStatus(status)
            storageAgent.conversationItemRepository.updateItem(item)
        }
    }
}
