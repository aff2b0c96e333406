package com.soltavia.csg4.services.contact

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.repository.ContactRepository

/**
 * The contacts the screens show and the changes to them: listeners by event for lists, and by uid
 * for one contact's screen.
 */
interface CsgContactService {
    val contactRepository: ContactRepository

    fun getContact(uid: String): CsgContact?
    fun getContact(id: Long): CsgContact?

    /** Deletes the contact or group with its conversation. */
    fun deleteContact(uid: String)

    fun addListener(event: CsgContactEvent, listener: (CsgContact) -> Unit)
    fun removeListener(event: CsgContactEvent, listener: (CsgContact) -> Unit)
    fun addContactListener(uid: String, listener: (CsgContact) -> Unit)
    fun removeContactListener(uid: String, listener: (CsgContact) -> Unit)

    /** The storage tells of a stored contact, of each change to one and of its deletion. */
    fun notifyContactCreated(contact: DbContact)
    fun notifyContactUpdated(contact: DbContact)
    fun notifyContactDeleted(contact: DbContact)
}
