package com.soltavia.csg4.services.contact

/**
 * Changes to stored contacts that the contact service tells its listeners of.
 */
enum class CsgContactEvent {
    CONTACT_CREATED,
    CONTACT_UPDATED,
    CONTACT_DELETED
}
