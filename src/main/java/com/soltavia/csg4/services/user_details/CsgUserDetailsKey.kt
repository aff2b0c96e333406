package com.soltavia.csg4.services.user_details

import com.soltavia.csg4.storage.PrivateKey

/**
 * The user's on/off settings that other parts ask the user details for.
 */
enum class CsgUserDetailsKey(val key: PrivateKey) {
    CALL_RATING(PrivateKey.CALL_RATING_ENABLED),
    CALL_STATS(PrivateKey.CALL_STATS_ENABLED)
}
