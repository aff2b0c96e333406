/*
 * Parses a dotted version string into three integer segments, and compares and prints versions by
 * those values.
 */
package com.soltavia.csg4.services.app_update

class CsgAppVersion(version: String) {
    private val versionSegments: List<Int>

    val major: Int
        get() = versionSegments[0]

    val minor: Int
        get() = versionSegments[1]

    val patch: Int
        get() = versionSegments[2]

    init {
        try {
            // Input such as "3.1" or "3.1.x" becomes FedInvalidVersionFormatException, so every
            // instance has exactly three segments and the getters stay in range.
            versionSegments = version.split(".").map { it.toInt() }

            check(versionSegments.size == 3)
        } catch (exception: Exception) {
            throw FedInvalidVersionFormatException(version)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is CsgAppVersion) {
            major == other.major &&
                    minor == other.minor &&
                    patch == other.patch
        } else {
            false
        }
    }

    /**
     * Uses the same three fields as equals, so equal versions get equal hashes.
     */
    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + patch.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints parsed numbers, so "03.1.2" prints as "3.1.2".
        return "$major.$minor.$patch"
    }
}
