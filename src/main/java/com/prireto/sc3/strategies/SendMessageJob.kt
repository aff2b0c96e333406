/*
 * Sends one outgoing conversation item to the messaging endpoint through the shared Volley queue,
 * then applies the server's answer to local storage and the event bus. start() builds the payload
 * and queues a POST. If the item is addressed to the archiver, the text is first wrapped with its
 * metadata. The job registers itself as both listeners, so Volley later calls onResponse or
 * onErrorResponse. Both callbacks cast completionListener to CsgSendController, so a job built
 * with any other listener type fails with ClassCastException when the server answers.
 */
package com.prireto.sc3.strategies

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.soltavia.csg4.api.CsgJobFailureReason
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.base.CsgRetryPolicy
import com.soltavia.csg4.api.vault.CsgJob
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.google.gson.Gson
import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.crypto.CryptoCore
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.entities.ArchiverMessageBody
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.eventbus.events.conversations.OnOutgoingItemStatusUpdatedEvent
import com.prireto.sc3.eventbus.events.messaging.MessageStatusReceivedEvent
import com.prireto.sc3.eventbus.events.messaging.OnContactRestrictedResponseEvent
import com.prireto.sc3.eventbus.events.messaging.OnSslErrorReceived
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.logging.records.messaging.SentMessageRecord
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.webservices.ApiRequest
import com.prireto.sc3.webservices.NetworkFunctions
import com.prireto.sc3.webservices.messaging.MessagingAPI
import com.prireto.sc3.webservices.messaging.MessagingApiErrors
import com.prireto.sc3.webservices.messaging.structs.MessageOut
import com.prireto.sc3.webservices.messaging.structs.MessageOutArray
import com.prireto.sc3.webservices.messaging.structs.MessageResponseList
import de.greenrobot.event.EventBus
import java.io.File
import java.net.URL
import java.nio.charset.Charset
import java.security.cert.CertificateException
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

class SendMessageJob(val request: SendRequest, var completionListener: JobCompletionListener) : CsgJob(), Response.ErrorListener, Response.Listener<String> {

    /**
     * Sent with the outgoing message; init fills it with "score" followed by the crypto core
     * version, in that order.
     */
    val tags = ArrayList<String>()

    /**
     * Requires the provider's crypto service to be a CryptoServiceImpl, otherwise constructing the
     * job throws ClassCastException.
     */
    val cryptoCore: CryptoCore = (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore
    /**
     * Read once when the job is constructed, so a later change in the URL provider does not affect
     * a job already created.
     */
    val apiUrl: String = CsgProvider.urlProvider.sendUrl
    val gson: Gson = Gson()
    val conversationItemRepository: ConversationItemRepository = CsgProvider.storageAgent.conversationItemRepository
    val eventBus: EventBus = EventBus.getDefault()

    /**
     * Runs after the property initialisers above, so cryptoCore is already set when it is cast to
     * sCore here.
     */
    init {
        (cryptoCore as sCore).providerName
        tags.add("score")
        tags.add((cryptoCore as sCore).version)
    }

    /**
     * Returns the constructor's request unchanged.
     */
    override fun createSendRequest(): SendRequest {
        return request
    }

    override fun start() {
        val apiRequest: ApiRequest
        val requestQueue: RequestQueue = CsgProvider.httpClientHolder.requestQueue
        // This local shadows the request property: it starts as the plain text and may be replaced
        // by archiver JSON, while this.request keeps referring to the SendRequest.
        var request = this.request.textValue
        // Messages addressed to the archiver are wrapped together with their metadata and the sender identity
        if (ArchiverUtils.isArchiverEnabled() && this.request.tag != null && ArchiverUtils.getArchiverUid() != null &&
                this.request.tag?.trim()?.lowercase(Locale.getDefault()) == ArchiverUtils.getArchiverUid()?.trim()?.lowercase(Locale.getDefault()) &&
                this.request.archiverType != ArchiverMessageType.NONE) {

            // The original text goes in as the first argument, so the archiver receives it
            // unchanged alongside item guid, label, extra, sort time and type.
            val archiverBody = ArchiverMessageBody(request,
                    this.request.itemGuid,
                    this.request.label,
                    this.request.extra,
                    this.request.sortTime,
                    this.request.archiverType,
                    try {
                        // The sender identity is the first 16 bytes of the identity data for the
                        // user's public key, decoded as UTF-8; data shorter than 16 bytes makes
                        // the String constructor throw.
                        String((cryptoCore as sCore).getIdentity(CsgProvider.userCryptoDetails.publicKey).data, 0, 16, Charset.forName("UTF8"))
                    } catch (e: CryptoCoreException) {
                        // A crypto failure is rethrown unchecked with only its message, so start()
                        // aborts before anything is queued.
                        throw RuntimeException(e.message)
                    }
            )
            // behalfOf is not a constructor parameter, so it is set from the request subject after
            // construction.
            archiverBody.behalfOf = this.request.subject
            // The serialized archiver body replaces the text as the payload sent below.
            request = NetworkFunctions.gson.toJson(archiverBody)
        }
        // The envelope carries the stored USER_UID and USER_DID, the send time in whole seconds as
        // a Double (12345678 ms becomes 12345.0), and a single-element MessageOut array.
        val messageOutArray = MessageOutArray(PrivateStorage.getString(PrivateKey.USER_UID),
                PrivateStorage.getString(PrivateKey.USER_DID),
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toDouble(),
                arrayOf(MessageOut(PrivateStorage.getString(PrivateKey.USER_OUTGOING_ID),
                        this.request.tag,
                        this.request.mimeType,
                        request,
                        TimeUnit.DAYS.toSeconds(7L),
                        this.request.timestampMillis.toString(),
                        tags,
                        this.request.remoteId,
                        this.request.count)
                ))

        // An empty parameter map gives a URL with no extra query parameters; both the stripped and
        // the full URL are passed to ApiRequest.
        val url: URL = ApiRequest.buildUrlWithParams(apiUrl, HashMap())
        // The POST body is the JSON envelope, this job is both response and error listener, and
        // each send gets a new CsgRetryPolicy.
        apiRequest = ApiRequest(Request.Method.POST,
                ApiRequest.stripQueryParams(url),
                url,
                NetworkFunctions.gson.toJson(messageOutArray),
                this,
                this,
                ApiRequest.APIType.MESSAGING,
                CsgRetryPolicy())
        // Both listener properties are assigned to this job again after construction.
        apiRequest.errorListener = this
        apiRequest.responseListener = this

        // Returns at once; the outcome arrives only through onResponse or onErrorResponse.
        requestQueue.add(apiRequest)
    }

    override fun cancel() {}

    override fun isDone(): Boolean {
        return false
    }

    /**
     * Expects a non-null body, since it is cast straight to String.
     */
    override fun onResponse(response: String?) {
        val jsonResponse = response as String
        StringBuilder(50).append("onResponse Received for message type ").append(request.mimeType).append(" with request id ").append(request.remoteId)

        // The server's list is searched by the millisecond timestamp string that start() sent in
        // MessageOut; a timestamp of 1500 is looked up as "1500".
        val messagesSendResponses = gson.fromJson(jsonResponse, MessageResponseList::class.java)
        val lookingFor = request.timestampMillis.toString()
        val messageResponse = messagesSendResponses.getResponse(lookingFor)

        // A result of 1 is the success case; any other result goes to one of the two failure
        // branches below.
        if (messageResponse.result == 1) {
            val type = DbConversationItemType.getFromMimeType(request.mimeType)
            if (type != null) {
                // On success the item is found by the response's messageId; an unknown mime type
                // or a missing item skips the storage update but still clears the pending entry.
                val item = (conversationItemRepository as ConversationItemRepositoryImpl).findItemByRequestId(messageResponse.messageId, type)
                if (item != null) {
                    // The item is marked SENT with the current time and the server guid, saved,
                    // logged, and announced as ON_SERVER.
                    item.setStatus(DbMessageStatus.SENT)
                    item.setTimestampSent(Date())
                    item.setGuid(messageResponse.guid)
                    (conversationItemRepository as ConversationItemRepositoryImpl).updateItem(item)
                    Logger.logRecordable(SentMessageRecord(request.tag, messageResponse.guid))
                    eventBus.post(MessageStatusReceivedEvent(messageResponse.guid, MessagingAPI.Status.ON_SERVER))
                }
            }
            val controller = completionListener as CsgSendController
            // The pending entry is keyed by remoteId and is removed whether or not a local item
            // was found.
            controller.pendingRequests.remove(request.remoteId)

            if (request.mimeType == MessagingAPI.MimeType.ATTACHMENT) {
                // For attachments the request's conversation item must be a DbAttachment; its
                // status becomes DOWNLOADED after a successful send.
                val attachment = request.conversationItem as DbAttachment
                controller.updateAttachmentStatus(attachment, DbAttachmentStatus.DOWNLOADED)

                // For call-typed attachments the local file is deleted after a successful send,
                // once the controller's fileOperations reports that the path exists.
                if (attachment.archiverMessageType === ArchiverMessageType.CALL_INCOMING || attachment.archiverMessageType === ArchiverMessageType.CALL_OUTGOING) {
                    if (controller.fileOperations.value.exists(attachment.path)) {
                        File(attachment.path).delete()
                    }
                }
            }
        } else if (messageResponse.code == MessagingApiErrors.ERROR_SENDER_NO_PERMISSION_TO_SEND_MESSAGES_TO_RESTRICTED_CONTACT_GROUP) {
            // A restricted contact group is reported with the recipient tag, and the controller is
            // told the job failed; the stored item status is not changed here.
            eventBus.post(OnContactRestrictedResponseEvent(request.tag))
            (completionListener as CsgSendController).onJobFailed(this, CsgJobFailureReason.GENERIC)
        } else {
            // For any other failure the item is looked up by request.remoteId rather than by the
            // response id, marked SENDFAILED and announced; this branch neither calls onJobFailed
            // nor removes the pending entry.
            val type = DbConversationItemType.getFromMimeType(request.mimeType)
            if (type != null) {
                val item = (conversationItemRepository as ConversationItemRepositoryImpl).findItemByRequestId(request.remoteId, type)
                if (item != null) {
                    item.setStatus(DbMessageStatus.SENDFAILED)
                    (conversationItemRepository as ConversationItemRepositoryImpl).updateItem(item)
                    eventBus.post(OnOutgoingItemStatusUpdatedEvent(DbMessageStatus.SENDFAILED, item))
                }
            }
        }
    }

    /**
     * Called by Volley for transport or HTTP failures, when there is no parsed per-message result.
     */
    override fun onErrorResponse(error: VolleyError) {
        val builder = StringBuilder(100)
                .append("onErrorResponse Received for message type ").append(request.mimeType)
                .append(" with request id ").append(request.remoteId).append(" | response - ").append(if (error.networkResponse != null && error.networkResponse.data != null) String(error.networkResponse.data) else "")

        // The SSL event is posted only when the Volley error's cause is a handshake failure that
        // itself wraps a CertificateException; every error then reports a generic failure to the
        // controller.
        if (error.cause is SSLHandshakeException && (error.cause as SSLHandshakeException).cause is CertificateException) {
            eventBus.post(OnSslErrorReceived(error.message))
        }

        (completionListener as CsgSendController).onJobFailed(this, CsgJobFailureReason.GENERIC)
    }
}
