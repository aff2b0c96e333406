/*
 * Carries one group member's identity, display data, avatar reference and admin flag, with
 * equality and hashing that compare avatar key material by its bytes instead of by array identity.
 */
package com.prireto.sc3.modules.group_profile.service

data class CsgGroupMemberDTO(
    val id: Long,
    val alias: String,
    val uid: String,
    val displayName: String,
    val avatarUri: String?,
    val avatarKeyMaterial: ByteArray?,
    val isAdmin: Boolean,
) {

    // The key material is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CsgGroupMemberDTO

        if (id != other.id) return false
        if (alias != other.alias) return false
        if (uid != other.uid) return false
        if (displayName != other.displayName) return false
        if (avatarUri != other.avatarUri) return false
        if (isAdmin != other.isAdmin) return false
        // Null matches only null; two arrays match only when they hold the same bytes in the same
        // order.
        if (avatarKeyMaterial != null) {
            if (other.avatarKeyMaterial == null) return false
            if (!avatarKeyMaterial.contentEquals(other.avatarKeyMaterial)) return false
        } else if (other.avatarKeyMaterial != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + alias.hashCode()
        result = 31 * result + uid.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + (avatarUri?.hashCode() ?: 0)
        // contentHashCode keeps hashing consistent with equals, so members with separate but
        // identical key arrays hash alike.
        result = 31 * result + (avatarKeyMaterial?.contentHashCode() ?: 0)
        result = 31 * result + isAdmin.hashCode()
        return result
    }
}
