/*
 * Holds one row of the contacts list: identity, display text, avatar source and key bytes, group
 * direction, state flags, and two flags that mark the first favorite and the first non-favorite
 * row. equals and hashCode are written out so that the ByteArray is compared by content; the
 * generated data-class versions would compare it by reference. The list diff uses this equality to
 * decide whether a row must be rebound.
 */
package com.soltavia.csg4.modules.contacts

import java.util.Arrays

data class CsgContactItem(
    @JvmField var id: Long,
    var mainAlias: String,
    var uid: String,
    var displayName: String,
    val avatarUri: String?,
    var direction: String,
    val avatarKeyMaterial: ByteArray?,
    var isGroup:Boolean,
    var isEnabled:Boolean,
    var isFavorite:Boolean,
    var isFirstFavorite:Boolean = false,
    var isFirstNonFavorite:Boolean = false
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any object of another class, subclasses included.
        if (javaClass != other?.javaClass) return false

        other as CsgContactItem

        if (id != other.id) return false
        if (mainAlias != other.mainAlias) return false
        if (uid != other.uid) return false
        if (displayName != other.displayName) return false
        if (avatarUri != other.avatarUri) return false
        if (direction != other.direction) return false
        // Avatar key material is compared by content
        if (avatarKeyMaterial != null) {
            if (other.avatarKeyMaterial == null) return false
            if (!Arrays.equals(avatarKeyMaterial, other.avatarKeyMaterial)) return false
        } else if (other.avatarKeyMaterial != null) return false
        if (isGroup != other.isGroup) return false
        if (isEnabled != other.isEnabled) return false
        if (isFavorite != other.isFavorite) return false
        if (isFirstFavorite != other.isFirstFavorite) return false
        return isFirstNonFavorite == other.isFirstNonFavorite
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + mainAlias.hashCode()
        result = 31 * result + uid.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + (avatarUri?.hashCode() ?: 0)
        result = 31 * result + direction.hashCode()
        // Arrays.hashCode agrees with Arrays.equals, so items that are equal also hash alike.
        result = 31 * result + (if (avatarKeyMaterial != null) Arrays.hashCode(avatarKeyMaterial) else 0)
        result = 31 * result + isGroup.hashCode()
        result = 31 * result + isEnabled.hashCode()
        result = 31 * result + isFavorite.hashCode()
        result = 31 * result + isFirstFavorite.hashCode()
        result = 31 * result + isFirstNonFavorite.hashCode()
        return result
    }
}
