package com.soltavia.csg4.services.user_details

/**
 * The signed-in user: ids, aliases and settings.
 */
interface CsgUserDetails {
    val uid: String

    fun isEnabled(key: CsgUserDetailsKey): Boolean
}
