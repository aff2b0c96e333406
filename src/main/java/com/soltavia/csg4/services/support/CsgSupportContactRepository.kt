package com.soltavia.csg4.services.support

import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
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
}
