/*
 * Stores one key record for a contact: identifiers, raw key bytes, creation time, a verified flag
 * and the owning contact's id. DbContact.findKey compares coreIdentifier against these records.
 */
package com.prireto.sc3.storage.dao

import de.greenrobot.dao.DaoException
import java.io.Serializable
import java.util.Date

class DbContactKey(

    @JvmField var id: Long? = null,
    @JvmField var coreIdentifier: String? = null,
    @JvmField var coreVersion: String? = null,
    @JvmField var keyData: ByteArray? = null,
    @JvmField var createdAt: Date? = null,
    @JvmField var verified: Boolean = false,
    @JvmField var contactId: Long = 0) : Serializable {

    fun getId(): Long? {
        return this.id
    }

    fun getCoreIdentifier(): String? {
        return this.coreIdentifier
    }

    fun setContact(contact: DbContact?) {
        if (contact == null) {
            throw DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null")
        }

        synchronized(this) {
            // Only the id is copied, and a contact that has not been saved yet, with a null id,
            // throws NullPointerException.
            contactId = contact!!.id!!
        }
    }

    fun attachSession(session: DaoSession?) {
        // The entity keeps no reference to the session.
    }
}
