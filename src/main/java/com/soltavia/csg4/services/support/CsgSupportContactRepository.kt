package com.soltavia.csg4.services.support

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.soltavia.csg4.services.contact.CsgContactOrigin
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The support contact the user's profile names, kept by its uid.
 */
class CsgSupportContactRepository : KoinComponent {

    private val contactService: CsgContactService by inject()

    fun getSupportContact(): DbContact? =
        PrivateStorage.getString(PrivateKey.SUPPORT_CONTACT_UID).takeIf { it.isNotEmpty() }
            ?.let { (contactService.contactRepository as ContactRepositoryImpl).getContactByUid(it) }

    /** Keeps the support contact the profile names, creating its contact when there is none. */
    fun addContact(supportContact: CsgSupportContact) {
        val uid = supportContact.uid ?: return
        PrivateStorage.putString(PrivateKey.SUPPORT_CONTACT_UID, uid)
        val repository = contactService.contactRepository as ContactRepositoryImpl
        if (repository.getContactByUid(uid) == null) {
            repository.createContact(uid, supportContact.alias, null, 1, CsgContactOrigin.LOCAL_CREATION)
        }
    }
}
