/*
 * Uploads one attachment to a vault and then sends a message that points to it. start() runs on
 * the IO dispatcher inside this job's own scope. It marks the attachment as uploading, posts a
 * JSON slot request, uploads the file's bytes to the returned slot uri, stores the slot token and
 * uri on the attachment, and then calls uploadComplete. uploadComplete signs and encrypts the
 * attachment metadata for the contact's key, starts a SendMessageJob with it and launches an
 * archiver send. The failure paths go through failJob to fail, which logs and reports to the
 * listener unless cancel() has already run.
 */
package com.soltavia.csg4.api.vault

import android.net.Uri

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.api.CsgJobFailureReason
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.network.CsgConnectionException
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.google.gson.Gson
import com.prireto.sc3.attachments.AttachmentMetadata
import com.prireto.sc3.conversations.requests.SendAttachmentRequest
import com.prireto.sc3.conversations.requests.SendRequest
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.strategies.JobCompletionListener
import com.prireto.sc3.strategies.SendMessageJob
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.webservices.messaging.MessagingAPI

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The request supplies the attachment and subject. The listener is handed to the SendMessageJob in
 * uploadComplete and receives failures, and fail casts it to CsgSendController.
 */
internal class CsgSendAttachmentJob(
        private val request: SendAttachmentRequest,
        private val listener: JobCompletionListener
) : CsgJob(), CoroutineScope, KoinComponent {

    /**
     * Set only by cancel(). Once true, the job reports done, and fail() and uploadComplete() do
     * nothing.
     */
    private var cancelled: Boolean = false
    /**
     * This is resolved while the object is built, because the coroutineContext initializer below
     * reads it, so the Koin returned by getKoin must be ready before construction.
     */
    private val dispatchers: CsgDispatchers by inject()
    /**
     * The job's own Job is part of this context, so cancel() cancelling it also cancels every
     * coroutine launched here, including the archiver send in uploadComplete.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()
    /**
     * One Gson instance serializes the slot request, parses the slot response and serializes the
     * attachment metadata.
     */
    private var gson = Gson()
    private val vaultClient: CsgVaultClient by inject()
    private val messagingService: CsgMessagingService by inject()
    private val csgSendRequestFactory: CsgSendRequestFactory by inject()
    private val storageAgent: StorageAgent by inject()

    /**
     * The upload task is cancelled by attachment id, then the coroutine scope, and only then is
     * the flag set. A null attachment id throws here before anything is cancelled.
     */
    override fun cancel() {
        val attachment = request.attachment
        vaultClient.uploadManager.tasks.cancelTask(attachment.id!!)
        coroutineContext.cancel()
        cancelled = true
    }

    /**
     * Every injected field is resolved from the Koin instance that ArchiverUtils holds.
     */
    override fun getKoin(): Koin {
        return ArchiverUtils.getKoin()
    }

    /**
     * Returns the same request object the job was built with.
     */
    override fun createSendRequest(): SendRequest {
        return request
    }

    /**
     * True only after cancel(). A finished or failed upload leaves it false.
     */
    override fun isDone(): Boolean {
        return cancelled
    }

    /**
     * Returns at once. All of the work runs in the launched coroutine.
     */
    override fun start() {
        launch {
            // Covers a cancel() that lands before the coroutine starts.
            if (cancelled) {
                return@launch
            }
            val attachment = request.attachment
            // When authToken and uri both pass the g check, no slot is requested and nothing is
            // uploaded. uploadComplete then works from the values already stored on the
            // attachment.
            if (ViewGroupUtilsApi14.g(attachment.authToken) && ViewGroupUtilsApi14.g(attachment.uri)) {
                uploadComplete(this@CsgSendAttachmentJob)
                return@launch
            }
            // The status is saved before the path checks, so a path failure leaves the stored item
            // marked UPLOADING.
            attachment.setAttachmentStatus(DbAttachmentStatus.UPLOADING)
            storageAgent.conversationItemRepository.updateItem(attachment)
            if (ViewGroupUtilsApi14.e(attachment.path)) {
                failJob(this@CsgSendAttachmentJob, "File path should be present and of .enc format")
                return@launch
            }
            // For example, "a/b.jpg" fails here and "a/b.enc" passes.
            if (!attachment.path.endsWith(".enc")) {
                failJob(this@CsgSendAttachmentJob, "File path should be present and of .enc format")
                return@launch
            }
            // The slot request is sent as UTF-8 JSON bytes in the POST body.
            val toJson = gson.toJson(getSlotRequestDTO())
            val charset = Charsets.UTF_8
            val bytes = toJson.toByteArray(charset)
            val response: String
            try {
                response = vaultClient.request(CsgHttpMethod.POST, CsgProvider.urlProvider.vaultSlotUrl, bytes)
            } catch (e: Exception) {
                // A CsgConnectionException maps to BAD_CONNECTION and any other exception maps to
                // GENERIC. The upload step below uses the same mapping.
                val jobFailureReason = if (e is CsgConnectionException) CsgJobFailureReason.BAD_CONNECTION else CsgJobFailureReason.GENERIC
                failJob(this@CsgSendAttachmentJob, "Spot request failed", jobFailureReason)
                return@launch
            }
            val obj: CsgSlotResponseDTO = gson.fromJson(response, CsgSlotResponseDTO::class.java)
            if (ViewGroupUtilsApi14.e(obj.token) || ViewGroupUtilsApi14.e(obj.uri)) {
                failJob(this@CsgSendAttachmentJob, "SpotRequest is invalid: token or uri is null")
                return@launch
            }
            val readBytes = try {
                // The whole file is read into memory before the upload.
                File(attachment.path).readBytes()
            } catch (e: Exception) {
                failJob(this@CsgSendAttachmentJob, "Attachment file could not be read")
                return@launch
            }
            try {
                // The slot uri is used here, after the token and uri check above.
                val uploaded = vaultClient.upload(attachment.id!!, obj.uri, readBytes)
                // A false result always fails as GENERIC, while a thrown exception is mapped by
                // its type.
                if (!uploaded) {
                    failJob(this@CsgSendAttachmentJob, "Upload request failed", CsgJobFailureReason.GENERIC)
                    return@launch
                }
            } catch (e2: Exception) {
                val jobFailureReason2 = if (e2 is CsgConnectionException) CsgJobFailureReason.BAD_CONNECTION else CsgJobFailureReason.GENERIC
                failJob(this@CsgSendAttachmentJob, "Upload request failed", jobFailureReason2)
                return@launch
            }
            // The slot token is kept as authToken and the slot uri as uri. uploadComplete
            // parses uri, so this order matters.
            attachment.authToken = obj.token
            attachment.uri = obj.uri
            // The new status and the slot values are saved together before the message is built.
            attachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
            storageAgent.conversationItemRepository.updateItem(attachment)
            uploadComplete(this@CsgSendAttachmentJob)
        }
    }

    /**
     * The user id and device id come from casting userDetails to UserDetailsImpl. The date is in
     * seconds as a Double, so 1500 ms gives 1.5.
     */
    fun getSlotRequestDTO(): CsgSlotRequestDTO {
        val userId = (CsgProvider.userDetails as UserDetailsImpl).uid
        val deviceId = (CsgProvider.userDetails as UserDetailsImpl).deviceId
        val date = System.currentTimeMillis().toDouble() / 1000
        val attachment = request.attachment
        return CsgSlotRequestDTO(attachment.requestId, userId, deviceId, 7776000.0, date)
    }

    /**
     * With no reason given, the failure is reported as GENERIC.
     */
    fun fail(s: String, reason: CsgJobFailureReason = CsgJobFailureReason.GENERIC) {
        // After cancel() a late failure is not reported to the listener.
        if (isDone()) {
            return
        }
        val simpleName = CsgSendAttachmentJob::class.java.simpleName
        Logger.logMessage(simpleName, "Attachment upload failed: $s")
        (listener as CsgSendController).onJobFailed(this, reason)
    }

    companion object {
        /**
         * It runs on the caller's thread. From start() that is the job's IO coroutine.
         */
        fun uploadComplete(job: CsgSendAttachmentJob) {
            if (job.cancelled) {
                return
            }
            val attachment = job.request.attachment
            val uri = Uri.parse(attachment.uri)
            if (uri?.scheme == null || !uri.scheme!!.startsWith("http")) {
                failJob(job, "Invalid remote uri")
                return
            }
            val json = job.gson.toJson(
                    AttachmentMetadata(job.request.attachment)
            )
            val contact = attachment.getContact()
            // The contact's key is looked up under "score". A missing key or a null keyData fails
            // the job.
            val findKey = contact.findKey("score")
            val keyData = findKey?.keyData
            if (keyData == null) {
                failJob(job, "Contact key is null")
                return
            }
            // The metadata JSON is signed with the user's private key and encrypted for the
            // contact's key. The resulting bytes are then read as UTF-8 text for textValue.
            val enc = (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore.signAndEncrypt(json, CsgProvider.userCryptoDetails.privateKey, keyData)
            val msg = String(enc!!.data, Charsets.UTF_8)
            val sendRequest = SendRequest()
            sendRequest.tag = contact.uid
            sendRequest.type = 4
            sendRequest.remoteId = attachment.requestId
            sendRequest.mimeType = MessagingAPI.MimeType.ATTACHMENT
            sendRequest.textValue = msg
            sendRequest.conversationItem = attachment
            sendRequest.label = attachment.archiverRecipient
            // The received date in seconds; -1.0 stands in when the attachment has none.
            sendRequest.sortTime = attachment.timestampReceived?.let { it.time / 1000.0 } ?: -1.0
            // The slot uri goes out in extra and the slot token as itemGuid.
            sendRequest.extra = attachment.uri
            sendRequest.itemGuid = attachment.authToken
            sendRequest.archiverType = attachment.archiverMessageType
            sendRequest.subject = job.request.subject
            // The message send is started first. The archiver copy follows in this job's scope, so
            // cancel() can still stop it.
            SendMessageJob(sendRequest, job.listener).start()
            val csgSendRequestFactory = job.csgSendRequestFactory
            val request = csgSendRequestFactory.create(attachment, ArchiverMessageType.ATTACHMENT_OUTGOING)
            // When the factory returns null, no archiver send is made.
            request?.let {
                job.launch {
                    job.messagingService.send(it)
                }
            }
        }

        /**
         * Forwards to fail, so a job that has already been cancelled reports nothing.
         */
        fun failJob(job: CsgSendAttachmentJob, s: String, reason: CsgJobFailureReason = CsgJobFailureReason.GENERIC) {
            job.fail(s, reason)
        }
    }
}
