/*
 * Stores one alias name for a contact, with the contact's id kept as a plain foreign key and no
 * reference to the contact object itself.
 */
package com.prireto.sc3.storage.dao

import de.greenrobot.dao.DaoException
import java.io.Serializable

class DbContactAlias(

    @JvmField var id: Long? = null,
    @JvmField var name: String? = null,
    @JvmField var contactId: Long = 0) : Serializable {

    constructor(name: String?, contact: DbContact?) : this() {
        this.name = name
        // Throws DaoException for a null contact and NullPointerException if the contact has no id
        // yet.
        setContact(contact)
    }


    fun getId(): Long? {
        return this.id
    }

    fun setContact(contact: DbContact?) {
        if (contact == null) {
            throw DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null")
        }

        synchronized(this) {
            contactId = contact!!.id!!
        }
    }

    fun attachSession(session: DaoSession?) {
        // The entity keeps no reference to the session.
    }
}
