package com.soltavia.csg4.services.messaging.dto

/**
 * Represents the UI group member data.
 */
class CsgGroupMemberData(
    /**
     * Gets the member display name.
     * @return The member display name.
     */
    val displayName: String?,
    /**
     * Gets the member picture URI.
     * @return The member picture URI.
     */
    val profilePictureUri: String?,
    /**
     * Gets the member picture key material.
     * @return The member picture key material.
     */
    val profilePictureKeyMaterial: ByteArray?
) {

    /**
     * Determines if another object is equal to this instance.
     * @param other Another object to be compared.
     * @return True if this object equals that object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        val data = other as CsgGroupMemberData
        if (displayName != data.displayName) {
            return false
        }
        if (profilePictureUri != data.profilePictureUri) {
            return false
        }
        // Key material is compared byte by byte, not by array identity. Two null arrays count as
        // equal, while null and an empty array do not.
        if (!profilePictureKeyMaterial.contentEquals(data.profilePictureKeyMaterial)) {
            return false
        }
        return true
    }


    /**
     * Gets a hash code for the instance.
     * @return The hash code value.
     */
    override fun hashCode(): Int {
        // contentHashCode agrees with the byte-wise equality above, so equal arrays in different
        // objects hash alike. With all three fields null the result is 31 * (31 * 0 + 0) + 0 = 0.
        var result = displayName?.hashCode() ?: 0
        result = 31 * result + (profilePictureUri?.hashCode() ?: 0)
        result = 31 * result + (profilePictureKeyMaterial?.contentHashCode() ?: 0)
        return result
    }


    /**
     * Gets the string representation of the instance.
     * @return The string representation of the instance.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("CsgGroupMemberData(displayName=")
        sb.append(displayName)
        sb.append(", profilePictureUri=")
        sb.append(profilePictureUri)
        sb.append(", profilePictureKeyMaterial=")
        sb.append(profilePictureKeyMaterial.contentToString())
        sb.append(")")
        return sb.toString()
    }
}
