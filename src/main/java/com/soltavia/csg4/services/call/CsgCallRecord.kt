/*
 * Holds one call-log entry: the peer, its avatar, direction, time and how the call ended. Equality
 * and hashing are written out by hand so the avatar key bytes compare by content.
 */
package com.soltavia.csg4.services.call

import java.util.Date

data class CsgCallRecord(
    val id: Long,
    val name: String,
    val direction: CsgCallDirection,
    val timestamp: Date,
    val status: CsgDisconnectCause,
    val avatarUri: String?,
    val avatarKeyMaterial: ByteArray?,
    val contactUid: String,
    @JvmField val contactId: Long
) {
    /**
     * Generated equals would compare the ByteArray by identity, so two records with the same key
     * bytes would differ; here contentEquals compares them, two null keys match and one null does
     * not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CsgCallRecord

        if (id != other.id) return false
        if (name != other.name) return false
        if (direction != other.direction) return false
        if (timestamp != other.timestamp) return false
        if (status != other.status) return false
        if (avatarUri != other.avatarUri) return false
        if (avatarKeyMaterial != null) {
            if (other.avatarKeyMaterial == null) return false
            if (!avatarKeyMaterial.contentEquals(other.avatarKeyMaterial)) return false
        } else if (other.avatarKeyMaterial != null) return false
        if (contactUid != other.contactUid) return false
        return contactId == other.contactId
    }

    /**
     * Mirrors equals field by field, with contentHashCode for the key, so equal records hash
     * alike; a new field must go into both.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + direction.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (avatarUri?.hashCode() ?: 0)
        result = 31 * result + (avatarKeyMaterial?.contentHashCode() ?: 0)
        result = 31 * result + contactUid.hashCode()
        result = 31 * result + contactId.hashCode()
        return result
    }
}
