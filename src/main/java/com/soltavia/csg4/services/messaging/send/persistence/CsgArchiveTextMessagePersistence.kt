package com.soltavia.csg4.services.messaging.send.persistence

import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContactService
import com.prireto.sc3.conversations.requests.GatewayRequest
import com.prireto.sc3.conversations.requests.SendMessageGatewayRequest
import com.prireto.sc3.enums.ArchiverMessageType
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbConversation
import com.prireto.sc3.storage.dao.DbMessage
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
 * Message persistence implementation for text messages
 *
 * @param originalMessage the local message instance to archive
 * @param toArchiveMessageType the corresponding [ArchiverMessageType]
 */
class CsgArchiveTextMessagePersistence(
    private val originalMessage: DbMessage, private val toArchiveMessageType: ArchiverMessageType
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

    /** the conversation in which the message is archived */
    private val archiverConversation: DbConversation =
        (conversationRepository as ConversationRepositoryImpl).getOrCreateConversation(archiverContactId)

    /** The id of the archiver conversation */
    private val archiverConversationId: Long = archiverConversation.id

    /** The new message entry for the Archiver */
    val archiveMessage: DbMessage = run {
        // Fails with a NullPointerException when no contact is found for the original message's
        // conversation, so construction stops before any archive message exists. The contact's
        // identifier becomes archiverRecipient.
        val originalRecipient =
            (contactService.value as ContactServiceImpl).getContact(originalMessage.conversation.contactId)!!
        // Property initializers run in declaration order, so archiverConversation is already set
        // here. Only the content is copied from the original, which is read but never changed.
        // archiverTimestamp holds the original server time converted from milliseconds to seconds,
        // for example 12_000 ms becomes 12.
        DbMessage(null, false, archiverConversation, null, originalMessage.content).also {
            // Set the original recipient of the message
            it.archiverRecipient = originalRecipient.uid
            // Set the type of the archived message
            it.archiverMessageType = toArchiveMessageType.toString()

            //server timestamp of the original message in seconds
            it.archiverTimestamp = Utils.millisToSeconds(originalMessage.timestampServer.time)

            // The archive message is created now
            it.timestampServer = Date()

            // set the behalfOfUid to whoever message was initially for
            it.behalfOfUid = originalMessage.behalfOfUid
        }
    }

    /**
     * Retrieves the gateway request based on the archive message.
     *
     * @return A [SendMessageGatewayRequest] built from [archiveMessage].
     */
    override fun createGatewayRequest(): GatewayRequest = SendMessageGatewayRequest(archiveMessage)

    /**
     * Retrieves the id for the archiver conversation
     *
     * @return the id of the archiver conversation
     */
    override val conversationId: Long
        get() = archiverConversationId

    /**
     * Flags the archive message, in the local persistence,  as send failed
     */
    override fun markSendFailed() {
        //check if the message has an id (if yes, save it as send failed)
        archiveMessage.id?.let {
            // The status is set in memory before updateItem so the stored row records SENDFAILED.
            // A message without an id was never stored, so nothing is written and its status stays
            // as it was.
            archiveMessage.setStatus(DbMessageStatus.SENDFAILED)
            (conversationItemRepository as ConversationItemRepositoryImpl).updateItem(archiveMessage)
        }
    }

    /**
     * Returns the [Koin] instance
     *
     * @return a [Koin] instance
     */
    override fun getKoin(): Koin = ArchiverUtils.getKoin()
}
