/*
 * Holds the process's single SQLCipher database and its greenDAO session, and exposes daoSession
 * and isOpened to other code. Every open path hands KeystoreDbStrategy the private open function
 * as a callback, together with a DBInfo. tryOpen reuses stored info, verifyAndOpen derives a
 * password from a blob file, and createDatabase generates a new key. open replaces the held
 * helper, master and session without closing earlier ones. close releases them and clears
 * isOpened.
 */
package com.soltavia.csg4.services.database

import com.soltavia.csg4.services.database.strategy.KeystoreDbStrategy
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.storage.dao.DaoMaster
import com.prireto.sc3.storage.dao.DaoSession
import com.prireto.sc3.storage.migration.CsgOpenHelper
import com.prireto.sc3.utils.Utils
import de.greenrobot.dao.identityscope.IdentityScopeType
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import net.sqlcipher.database.SQLiteDatabase
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.encoders.Hex

object DBManager {

    /**
     * A function reference lets KeystoreDbStrategy trigger the actual open while open itself stays
     * private.
     */
    private val openCallback = ::open

    private var daoMaster: DaoMaster? = null
    var daoSession: DaoSession? = null
        private set
    private var openHelper: CsgOpenHelper? = null

    var isOpened = false
        private set

    fun tryOpen(alias: String, serverUrl: String): Boolean {
        // When no stored entry matches either id form, there is nothing to open.
        val info = DBInfoStorage.findInfo(alias, serverUrl) ?: return false

        if (KeystoreDbStrategy.openWith(openCallback, info))
        {
            return true
        }

        // The second attempt rebuilds the info from the stored key, password and uid through
        // createInfo, then retries once.
        val newInfo = KeystoreDbStrategy.createInfo(info.key, info.password, info.uid)
        if (KeystoreDbStrategy.openWith(openCallback, newInfo))
        {
            return true
        }

        return false
    }

    /**
     * Verify old database and open it as a new one
     *
     * @param alias, @param serverUrl: we need to pair the account alias & its server to open
     * @param uid: name of the blob file in dbBlob, also the HMAC key
     * @return true if the database was opened
     */
    fun verifyAndOpen(alias: String, serverUrl: String, uid: String): Boolean {
        val filesDir = MainApplication.appContext.filesDir.toString()

        val iosCloneDir = File(filesDir + "/dbBlob")
        val oldFile = File(iosCloneDir, uid)
        var line: String? = null
        if (oldFile.exists())
        {
            var br: BufferedReader? = null
            try {
                br = BufferedReader(InputStreamReader(FileInputStream(oldFile)))
                // Only the first line of the blob is read. A missing or empty file leaves line
                // null, so the method returns false.
                line = br.readLine()
            } catch (e: IOException)
            {
                // Read failures are not turned into false; they propagate as unchecked exceptions.
                throw RuntimeException(e)
            } finally {
                Utils.closeQuietly(br)
            }
        }

        if (line == null)
        {
            return false
        }

        // password is the hex HMAC-SHA256 of the blob line, keyed with the uid
        val data = line.toByteArray()
        val hmac = HMac(SHA256Digest())
        hmac.init(KeyParameter(uid.toByteArray()))
        hmac.update(data, 0, data.size)
        val resBuf = ByteArray(32)
        // SHA-256 yields 32 bytes, so the hex-encoded password is 64 characters long.
        hmac.doFinal(resBuf, 0)
        val password = String(Hex.encode(resBuf))

        val info = KeystoreDbStrategy.createInfo(DBInfoStorage.buildUserId(alias, serverUrl), password, uid)
        if (KeystoreDbStrategy.openWith(openCallback, info))
        {
            // The blob is deleted only after a successful open, so a failed attempt can be
            // retried. The result of the delete is ignored.
            oldFile.delete()
            return true
        }

        return false
    }

    fun close() {
        // Any exception is logged and swallowed, so the steps after the failing one are skipped,
        // including resetting isOpened.
        try {
            if (daoMaster != null) {
                daoMaster!!.database.close()
                daoMaster = null
            }
            if (openHelper != null) {
                openHelper!!.close()
                openHelper = null
            }
            if (daoSession != null) {
                if (daoSession!!.database != null) {
                    daoSession!!.database.close()
                }
                daoSession = null
            }
            isOpened = false
        } catch (e: Exception) {
            Logger.logException(DBManager::class.java.simpleName, e)
        }
    }

    fun createDatabase(alias: String, serverUrl: String, uid: String) {
        val key = KeystoreDbStrategy.generateKey()

        val info = KeystoreDbStrategy.createNewInfo(DBInfoStorage.buildUserId(alias, serverUrl), key, uid)
        // Unlike the other open paths, a failure here throws instead of returning false.
        if (!KeystoreDbStrategy.openWith(openCallback, info))
        {
            throw RuntimeException("Create database failed")
        }
    }

    private fun open(databaseName: String, password: String) {
        // The native SQLCipher libraries must be loaded before the helper can open the database
        // with the password.
        SQLiteDatabase.loadLibs(MainApplication.appContext)
        openHelper = CsgOpenHelper(MainApplication.appContext, databaseName)
        val db = openHelper!!.getWritableDatabase(password)
        daoMaster = DaoMaster(db)
        daoSession = daoMaster!!.newSession(IdentityScopeType.Session)
        isOpened = true
    }

}
