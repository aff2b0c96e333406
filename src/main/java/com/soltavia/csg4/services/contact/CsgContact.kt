package com.soltavia.csg4.services.contact

/**
 * A stored contact or group as the services see it, made from its DbContact row by
 * ContactRepositoryImpl.mapContact.
 */
class CsgContact(
    val id: Long,
    val uid: String,
    val displayName: String?,
    val aliases: List<String>,
    val isGroup: Boolean,
    val groupDirection: String,
    /** The group gateway's control user (a system contact). */
    val isEcsControl: Boolean,
    val profilePictureUri: String? = null,
    val profilePictureKeyMaterial: ByteArray? = null,
    /** Neither deactivated nor deleted. */
    val isActive: Boolean = true,
    /** The server refused messages to it. */
    val isRestricted: Boolean = false,
    val about: String? = null,
    /** The contact's "score" key, the one its messages are encrypted with. */
    val publicKey: ByteArray? = null,
    val isFavorite: Boolean = false,
    val notificationsEnabled: Boolean = true
) {
    /** The alias it is reached by, the first it was known under. */
    val outgoingId: String?
        get() = aliases.firstOrNull()

    /** Calls reach an active contact that is not restricted. */
    val voiceCallEnabled: Boolean
        get() = isActive && !isRestricted
    val videoCallEnabled: Boolean
        get() = voiceCallEnabled

    /** Set by the contact service on an update that took the control role away. */
    var wasEcsControl = false

    /** Orders by name, ignoring case, then by uid; a contact without a name goes last. */
    fun compareWith(other: CsgContact): Int {
        val byName = compareValues(displayName?.lowercase() ?: "\uffff", other.displayName?.lowercase() ?: "\uffff")
        return if (byName != 0) byName else uid.compareTo(other.uid)
    }
}
