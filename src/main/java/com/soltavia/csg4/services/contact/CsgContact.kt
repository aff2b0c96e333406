package com.soltavia.csg4.services.contact

/**
 * A stored contact as the services see it, made from its DbContact row by
 * ContactRepositoryImpl.mapContact.
 */
class CsgContact(val id: Long, val uid: String, val name: String?) {

    /** Orders by name, ignoring case, then by uid; a contact without a name goes last. */
    fun compareWith(other: CsgContact): Int {
        val byName = compareValues(name?.lowercase() ?: "\uffff", other.name?.lowercase() ?: "\uffff")
        return if (byName != 0) byName else uid.compareTo(other.uid)
    }
}
