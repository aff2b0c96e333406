package com.soltavia.csg4.services.call

import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbConversationItemType
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationItemRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.contact.CsgContactOrigin
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date

/**
 * The calls' records in the database (a DB_CALL row in the contact's conversation per call) and
 * the contacts the calls are with.
 */
class CsgCallHelper : KoinComponent {

    private val storage: StorageAgent by inject()

    /** A contact as a call shows it. */
    class Peer(val name: String, val alias: String?, val pictureUrl: String?, val pictureData: ByteArray?)

    private val contacts
        get() = storage.contactRepository as ContactRepositoryImpl

    private val items
        get() = storage.conversationItemRepository as ConversationItemRepositoryImpl

    fun findContact(uid: String): DbContact? = contacts.getContactByUid(uid)

    /** A caller who is not yet a contact is stored as one, as a stranger's message is. */
    fun findOrCreateContact(uid: String): DbContact =
        findContact(uid) ?: contacts.createContact(uid, null, null, 1, CsgContactOrigin.CONTACT_REQUEST)

    fun describe(contactId: Long): Peer {
        val contact = contacts.findContactById(contactId)
        val card = contacts.getProfileCard(contact)
        val picture = contacts.getProfilePicture(contact)
        return Peer(card?.displayName ?: contact.uid!!, card?.lastAlias ?: card?.initialAlias, picture?.profileImageUri, picture?.profileImageKeyMaterial)
    }

    fun saveCallRecord(contactId: Long, incoming: Boolean, cause: CsgDisconnectCause): DbCall {
        val conversation = (storage.conversationRepository as ConversationRepositoryImpl).getOrCreateConversation(contactId)
        return items.createCall(conversation, contacts.findContactById(contactId), cause, Date(), incoming, !incoming)
    }

    /**
     * The call's end: its cause, start and end; a missed call stays unread. The conversation's
     * summary is refreshed when updateContactSummary.
     */
    fun updateCallRecord(call: CsgCall, ended: Date, updateContactSummary: Boolean = true) {
        val record = items.loadItem(call.databaseId ?: return, DbConversationItemType.CALL) as DbCall
        record.disconnectCause = call.disconnectCause.code
        record.timestampEnded = ended
        if (call.callStartTime > 0) record.timestampStarted = Date(call.callStartTime)
        record.read = !(call.isIncomingCall && call.disconnectCause.isMissed)
        items.updateItem(record)
        if (updateContactSummary) (storage.conversationRepository as ConversationRepositoryImpl).updateConversation(record.conversation)
    }

    /** Tells the contact's listeners that it changed (its missed calls). */
    fun updateContact(contactId: Long) {
        contacts.updateContact(contacts.findContactById(contactId))
    }
}
