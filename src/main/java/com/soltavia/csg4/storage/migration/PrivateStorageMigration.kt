/*
 * Moves legacy user data out of the default shared preferences into PrivateStorage, but only while
 * a legacy outgoing id is present. migrate copies the alias set and four user fields. Each value
 * is decrypted with AES/CBC using a key and IV looked up by the same id in the encryption key
 * repository, and the raw stored text is kept when no key exists or decryption fails. The app lock
 * values are then read, the preferences are cleared, and those values are written back.
 */
package com.soltavia.csg4.storage.migration

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.google.gson.Gson
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.repository.EncryptionKeyRepositoryImpl
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object PrivateStorageMigration {

    /**
     * Resolved when this object first initialises, so MainApplication.appContext must already be
     * set by then.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)

    /**
     * Moves the legacy user values from the default shared preferences into [PrivateStorage], decrypting them where
     * an encryption key is stored, then clears the default preferences, keeping only the app lock values.
     */
    fun migrate() {
        // The outgoing id acts as the run marker: the clear below removes it and never restores
        // it, so a later call does nothing.
        if (preferences.getString("key.user.OUTGOING_ID", null) != null) {
            val gson = Gson()

            var aliasSet : Set<String> = preferences.getStringSet("alias_set", HashSet())!!
            // The decrypted set replaces aliasSet only after every entry succeeds; if any lookup
            // or decryption throws, the original encrypted set is kept whole.
            if (aliasSet.isNotEmpty() && hasEncryptionKey("alias_set")) {
                try {
                    val key = (CsgProvider.storageAgent.encryptionKeyRepository as EncryptionKeyRepositoryImpl)
                        .findKeyById("alias_set")
                    if (key == null ||
                        key.key == null ||
                        key.iv == null) {
                        throw Exception("No encryption information found")
                    }
                    val encAliasSet : MutableSet<String> = HashSet()
                    for (value in aliasSet) {
                        val decryptedValue = decryptAes(value, key.key, key.iv)
                        encAliasSet.add(decryptedValue)
                    }
                    aliasSet = encAliasSet
                } catch (e : Exception){
                    Logger.logMessage(PrivateStorageMigration.javaClass.simpleName, String.format("Unable to decrypt input string. %s", e))
                }
            }
            // Serialised as a JSON array, for example a set of "a" and "b" gives ["a","b"], and an
            // empty set gives "[]".
            val objectString = gson.toJson(aliasSet)
            PrivateStorage.putString(PrivateKey.ALIAS_LIST, objectString)
            // USER_EMAIL
            PrivateStorage.putString(PrivateKey.USER_EMAIL, decryptValue("key.user.EMAIL"))
            // USER_FIRST_NAME
            PrivateStorage.putString(PrivateKey.USER_FIRST_NAME, decryptValue("key.user.FIRSTNAME"))
            // USER_LAST_NAME
            PrivateStorage.putString(PrivateKey.USER_LAST_NAME, decryptValue("key.user.LASTNAME"))
            // USER_OUTGOING_ID
            PrivateStorage.putString(PrivateKey.USER_OUTGOING_ID, decryptValue("key.user.OUTGOING_ID"))

            // The default is ten seconds in milliseconds, stored as the string "10000".
            val appLockTimeout = preferences.getString(
                "APPLOCK_TIMEOUT",
                TimeUnit.SECONDS.toMillis(10).toString()
            )
            val appLockSalt = preferences.getString("APPLOCK_SALT", null)
            // This presence check ensures the passcode is written back only if it existed, so a
            // missing passcode stays absent rather than becoming an empty string.
            val hasPassCode = preferences.contains("APPLOCK_PASSCODE")
            var appLockPassCode : String? = ""
            if (hasPassCode) {
                appLockPassCode = preferences.getString("APPLOCK_PASSCODE", "")
            }
            val lastActive = preferences.getLong("APPLOCK_LASTACTIVE", 0)
            val isInitialised = preferences.getBoolean("APPLOCK_INITIALISED", false)
            val accountLocked = preferences.getInt("APPLOCK_ACCOUNT_LOCKED", 0)

            // Every app lock value is read above because this clear drops all keys; the edits that
            // follow restore only those values.
            preferences.edit().clear().apply()
            preferences.edit().putString("APPLOCK_TIMEOUT", appLockTimeout).apply()
            preferences.edit().putString("APPLOCK_SALT", appLockSalt).apply()
            preferences.edit().putLong("APPLOCK_LASTACTIVE", lastActive).apply()
            preferences.edit().putBoolean("APPLOCK_INITIALISED", isInitialised).apply()
            preferences.edit().putInt("APPLOCK_ACCOUNT_LOCKED", accountLocked).apply()
            if (hasPassCode) {
                preferences.edit().putString("APPLOCK_PASSCODE", appLockPassCode).apply()
            }

        }
    }

    /**
     * Tests only whether a key record exists; callers still check its key and iv fields for null.
     */
    fun hasEncryptionKey(id: String): Boolean {
        val key = (CsgProvider.storageAgent.encryptionKeyRepository as EncryptionKeyRepositoryImpl).findKeyById(id)
        return key != null
    }

    private fun decryptValue(id: String): String {

        // A missing id reads as "".
        var input : String = preferences.getString(id, "")!!

        // Scans inward from both ends for characters above ' '. For example, "  ab " gives start 2
        // and end 3, so the result is "ab". The trimmed text is only tested for blankness; the
        // untrimmed input is what gets decrypted.
        var start = 0
        var end = input.length - 1
        var leading = true

        while (start <= end) {
            val findFirst = if (leading) start else end

            if (input[findFirst] <= ' ') {
                if (leading) {
                    start++
                } else {
                    --end
                }
            } else if (leading) {
                leading = false
            } else {
                break
            }
        }

        val result = input.subSequence(start, end + 1)
        // An empty or whitespace-only value is returned unchanged without a key lookup.
        if(result.toString().isEmpty()) {
            return input
        }

        if(hasEncryptionKey(id)) {
            try {
                val key = (CsgProvider.storageAgent.encryptionKeyRepository as EncryptionKeyRepositoryImpl).findKeyById(id)
                if (key != null &&
                    key.key != null &&
                    key.iv != null) {

                    val decryptedValue = decryptAes(input, key.key, key.iv)

                    return decryptedValue
                }
                // Reached when the key or its fields are null; the exception is caught below, so
                // the caller receives the raw input.
                throw Exception("No encryption information found")
            } catch (e : Exception){
                Logger.logMessage(PrivateStorageMigration.javaClass.simpleName, String.format("Unable to decrypt input string. %s", e))
            }
        }

        return input
    }
    /**
     * Base64-decodes the text, decrypts it with the given key and IV, and builds a string with the
     * platform default charset. It throws on invalid Base64, a wrong key or IV length, or bad
     * padding.
     */
    fun decryptAes(encryptedText: String, secretKey: ByteArray, encryptionIV: ByteArray): String {
        val keySpec = SecretKeySpec(secretKey, "AES")
        val decipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        decipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(encryptionIV))
        val decrypted = decipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
        return String(decrypted)
    }
}
