/*
 * Supplies resource-based defaults for the two call-related private keys whose enum default is
 * null, reading boolean resources through the injected context and returning "true" or "false";
 * every other key yields null.
 */
package com.soltavia.csg4.storage

import android.content.Context

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.storage.PrivateKey.CALL_RATING_ENABLED
import com.soltavia.csg4.storage.PrivateKey.CALL_STATS_ENABLED

import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgPrivateStorageDefaultValues : KoinComponent {

    private val context: Context by inject()

    fun getDefaultValue(key: PrivateKey): String? {
        return when (key) {
            CALL_STATS_ENABLED -> context.resources.getBoolean(R.bool.call_stats_default_enabled)
            CALL_RATING_ENABLED -> context.resources.getBoolean(R.bool.call_rating_default_enabled)
            else -> null
        }?.toString()
    }
}
