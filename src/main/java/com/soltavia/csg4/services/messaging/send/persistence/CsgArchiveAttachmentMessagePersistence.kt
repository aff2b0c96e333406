package com.soltavia.csg4.services.messaging.send.persistence

import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendAttachmentGatewayRequest
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.repository.ConversationItemRepository
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationRepository
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import java.util.Date
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Message persistence implementation for attachments
 *
 * @param originalAttachment the local attachment instance to archive
 * @param toArchiveMessageType the corresponding [ArchiverMessageType]
 */
class CsgArchiveAttachmentMessagePersistence(
    private val originalAttachment: DbAttachment, private val toArchiveMessageType: ArchiverMessageType
) : CsgSendMessagePersistence, KoinComponent {
    /** The [Archiver] instance */
    private val archiver: Lazy<Archiver> = inject()

    /** The [StorageAgent] instance */
    private val storageAgent: Lazy<StorageAgent> = inject()

    /** The contact service */
    private val contactService: Lazy<CsgContactService> = inject()

    /** The [ConversationRepository] from [StorageAgent] */
    private val conversationRepository: ConversationRepository = storageAgent.value.conversationRepository

    /** The [ConversationItemRepository] from [StorageAgent] */
    val conversationItemRepository: ConversationItemRepository = storageAgent.value.conversationItemRepository

    /** The contact id of the archiver contact */
    private val archiverContactId: Long = archiver.value.getArchiverContactId()
        ?: throw Exception("No archiver contact id was provided")

    /** the conversation in which the attachment is archived */
    private val archiverConversation: DbConversation =
        (conversationRepository as ConversationRepositoryImpl).getOrCreateConversation(archiverContactId)

    /** The id of the archiver conversation */
    private val archiverConversationId: Long = archiverConversation.id

    /**
     * The new attachment entry for the Archiver
     *
     * The new Archiver [DbAttachment] instance for its local persistence
     */
    val archiveAttachment: DbAttachment = run {
        // Fails with a NullPointerException when no contact is found for the original attachment's
        // conversation, so construction stops before any archive entry exists. The contact's
        // identifier becomes archiverRecipient.
        val originalRecipient =
            (contactService.value as ContactServiceImpl).getContact(originalAttachment.conversation.contactId)!!
        // Kotlin runs property initializers in declaration order, so archiverConversation and the
        // repositories it depends on are already set here. Declaring this property above them
        // would hand the constructor an uninitialised reference.
        DbAttachment(
            archiverConversation,
            null,
            originalAttachment.mimeType,
            originalAttachment.filename,
            originalAttachment.uri,
            originalAttachment.imageQuality ?: 1.0f
        ).also {
            //copy the media details of the original attachment
            it.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
            // Together with the DOWNLOADED status above, these copies make the archive entry
            // describe the same media file, checksum and size as the original. The original
            // attachment itself is only read, never modified.
            it.authToken = originalAttachment.authToken
            it.keyMaterial = originalAttachment.keyMaterial
            it.fileSize = originalAttachment.fileSize
            it.thumbnail = originalAttachment.thumbnail

            //incoming = false for the archived message as it will always be outgoing here
            it.incoming = false

            //the archive entry gets now as its server timestamp
            it.timestampServer = Date()

            it.behalfOfUid = originalAttachment.behalfOfUid
            it.voiceNoteDuration = originalAttachment.voiceNoteDuration
            it.archiverRecipient = originalRecipient.uid
            it.archiverAttachmentUri = originalAttachment.uri
            // The stored type is whatever toString() returns for the enum, so changing that output
            // changes the value written for every later archive entry.
            it.archiverMessageTypeName = toArchiveMessageType.toString()

            //server timestamp of the original attachment in seconds
            it.archiverTimestamp = Utils.millisToSeconds(originalAttachment.timestampServer.time)
            it.alreadyArchived = true
        }
    }

    /**
     * Retrieves the gateway request based on the archive attachment.
     *
     * @return A [SendAttachmentGatewayRequest] built from [archiveAttachment].
     */
    override fun createGatewayRequest(): GatewayRequest = SendAttachmentGatewayRequest(archiveAttachment)

    /**
     * Retrieves the id for the archiver conversation
     *
     * @return the id of the archiver conversation
     */
    override val conversationId: Long
        get() = archiverConversationId

    /**
     * Provides a hook for the implementation to mark the send attempt as failed
     */
    override fun markSendFailed() {
        //check if the attachment has an id (if yes, save it as send failed)
        archiveAttachment.id?.let {
            // The status is set on the in-memory entry before updateItem so the persisted row
            // carries SENDFAILED. An entry without an id was never stored, so nothing is written
            // and its status stays as it was.
            archiveAttachment.setStatus(DbMessageStatus.SENDFAILED)
            (conversationItemRepository as ConversationItemRepositoryImpl).updateItem(archiveAttachment)
        }
    }

    /**
     * Returns the [Koin] instance
     *
     * @return a [Koin] instance
     */
    override fun getKoin(): Koin = ArchiverUtils.getKoin()
}
