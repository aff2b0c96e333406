package com.soltavia.csg4.services.contact

/**
 * How a contact came to be stored; its value is kept in DB_CONTACT.ORIGIN.
 */
enum class CsgContactOrigin(val defaultValue: Int) {
    LOCAL_CREATION(0),
    CONTACT_REQUEST(1)
}
