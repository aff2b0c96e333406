package com.soltavia.csg4.services.database.strategy

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.DBInfo
import com.soltavia.csg4.services.database.DBInfoStorage
import java.security.SecureRandom

/**
 * Where an account's database lives and how it is opened: the file is named by the account key
 * (alias and server), its password is kept with it in DBInfoStorage.
 */
object KeystoreDbStrategy {

    /** A new random password: 32 bytes, hex. */
    fun generateKey(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Info for a database created now with a generated password; saved. */
    fun createNewInfo(key: String, generatedKey: String, uid: String): DBInfo = createInfo(key, generatedKey, uid)

    /** Info for the account's database with this password; saved. */
    fun createInfo(key: String, password: String, uid: String): DBInfo {
        val info = DBInfo(uid, password, key)
        DBInfoStorage.saveInfo(info)
        return info
    }

    /** Opens the info's database through open(name, password); false if that fails. */
    fun openWith(open: (String, String) -> Unit, info: DBInfo): Boolean =
        try {
            open(info.key, info.password)
            true
        } catch (e: Exception) {
            ViewGroupUtilsApi14.a(this, "Could not open the database", e)
            false
        }
}
