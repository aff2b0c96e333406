/*
 * Loads the Android keystore once, when the object is first used, and looks up secret-key entries
 * by alias in it.
 */
package com.soltavia.csg4.utils

import com.prireto.sc3.logging.Logger
import java.security.KeyStore

object CsgKeyStoreUtils {
    val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        // Before the keystore can be accessed, it must be loaded.
        load(null)
    }

    fun getSecretKeyEntry(uid: String): KeyStore.SecretKeyEntry? {
        return try {
            // A missing alias or an entry of another kind yields null through the safe cast; any
            // thrown exception is logged and also yields null.
            keyStore.getEntry(uid, null) as? KeyStore.SecretKeyEntry
        } catch (e: Exception) {
            Logger.logException(CsgKeyStoreUtils.javaClass.simpleName, e)
            null
        }
    }
}
