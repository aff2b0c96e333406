/*
 * Holds one row of the conversations list as a mutable data class and replaces the generated
 * equality so that the avatar key bytes compare by content rather than by array reference. equals
 * and hashCode cover the same eleven properties, so instances that are equal always hash alike.
 */
package com.soltavia.csg4.services.conversation

import java.util.Date

/**
 * This represents a single line in the conversations list:
 *  - Name of the person
 *  - Preview of the last message
 *  - Time of the last message
 *  - Avatar
 *  - Number of unread messages
 */
data class CsgConversation(
    @JvmField var id: Long = 0,
    var displayName: String = "",
    var preview: String? = null,
    var isMuted: Boolean = false,
    val avatarUri: String? = null,
    val avatarKeyMaterial: ByteArray? = null,
    var timestamp: Date? = null,
    var unreadMsg: Int = 0,
    var contactStatus: Int = 0,
    var alias: String = "",
    @JvmField var contactId: Long = 0
) {

    // The avatar key material is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any other type before the cast below, so the cast cannot fail.
        if (javaClass != other?.javaClass) return false

        other as CsgConversation

        if (id != other.id) return false
        if (displayName != other.displayName) return false
        if (preview != other.preview) return false
        if (isMuted != other.isMuted) return false
        if (avatarUri != other.avatarUri) return false
        // Both arrays null counts as equal and exactly one null as unequal; otherwise
        // contentEquals compares byte by byte, where != on arrays would only compare references.
        if (avatarKeyMaterial != null) {
            if (other.avatarKeyMaterial == null) return false
            if (!avatarKeyMaterial.contentEquals(other.avatarKeyMaterial)) return false
        } else if (other.avatarKeyMaterial != null) return false
        if (timestamp != other.timestamp) return false
        if (unreadMsg != other.unreadMsg) return false
        if (contactStatus != other.contactStatus) return false
        if (alias != other.alias) return false
        if (contactId != other.contactId) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next property's hash, null
        // properties adding 0; contentHashCode pairs with contentEquals so equal byte contents
        // give equal hashes. Because the properties are var, changing one after storing the object
        // in a hash-based collection changes its hash.
        var result = id.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + (preview?.hashCode() ?: 0)
        result = 31 * result + isMuted.hashCode()
        result = 31 * result + (avatarUri?.hashCode() ?: 0)
        result = 31 * result + (avatarKeyMaterial?.contentHashCode() ?: 0)
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        // Int properties are added directly as their own hash.
        result = 31 * result + unreadMsg
        result = 31 * result + contactStatus
        result = 31 * result + alias.hashCode()
        result = 31 * result + contactId.hashCode()
        return result
    }
}
