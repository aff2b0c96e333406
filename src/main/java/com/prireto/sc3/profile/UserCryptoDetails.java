/*
 * Holds the user's public and private key bytes and keeps them in the userDetails table. The
 * constructor loads the row with id 1 when the database is open and generates a new pair if that
 * row is missing; a generated pair stays only in memory until saveToDatabase runs. When the
 * database is closed at construction, the keys stay null and computePublicKeyString then throws.
 */
package com.prireto.sc3.profile;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.crypto.CryptoServiceImpl;
import com.soltavia.csg4.services.crypto.CsgCryptoService;
import com.soltavia.csg4.services.database.DBManager;
import com.prireto.sc3.crypto.CryptoCore;
import com.prireto.sc3.crypto.exceptions.CryptoCoreException;
import com.prireto.sc3.crypto.sCore;
import com.prireto.sc3.crypto.struct.CryptoStruct;
import com.prireto.sc3.storage.dao.DbUserDetails;

import de.greenrobot.dao.AbstractDao;

import java.util.Date;

public final class UserCryptoDetails {

    public byte[] privateKey;
    public byte[] publicKey;

    public UserCryptoDetails() {
        if (DBManager.INSTANCE.isOpened()) {
            loadFromDatabase();
        }
    }

    public void clear() {
        if (DBManager.INSTANCE.isOpened()) {
            // Rows are deleted only when the database is open, but the in-memory keys are nulled
            // in every case.
            DBManager.INSTANCE.getDaoSession().userDetailsDao.deleteAll();
        }
        privateKey = null;
        publicKey = null;
    }

    public void loadCryptoDetails() {
        try {
            CsgCryptoService cryptoService = CsgProvider.INSTANCE.getCryptoService();
            CryptoCore cryptoCore  = ((CryptoServiceImpl) cryptoService).getCryptoCore();
            // A CryptoCoreException is rethrown unchecked, so a failed generation also escapes the
            // constructor when it falls back to generating keys.
            CryptoStruct key = ((sCore) cryptoCore).generateKey();

            publicKey = key.b;
            privateKey = key.c;
        } catch (CryptoCoreException e) {
            throw new RuntimeException(e);
        }
    }

    public String computePublicKeyString() throws Exception {
        if (publicKey == null) {
            throw new Exception("Public key was not loaded");
        }

        CsgCryptoService cryptoService = CsgProvider.INSTANCE.getCryptoService();
        return ((CryptoServiceImpl) cryptoService).encodeKey(publicKey);
    }

    public void loadFromDatabase() {
        AbstractDao<DbUserDetails, Long> dao = DBManager.INSTANCE.getDaoSession().userDetailsDao;
        DbUserDetails dbReady = dao.load(1L);
        if (dbReady == null) {
            loadCryptoDetails();
            return;
        }

        publicKey = dbReady.publicKey;
        privateKey = dbReady.privateKey;
    }

    public void saveToDatabase() {
        CsgCryptoService cryptoService = CsgProvider.INSTANCE.getCryptoService();
        CryptoCore cryptoCore = ((CryptoServiceImpl) cryptoService).getCryptoCore();

        AbstractDao<DbUserDetails, Long> dao = DBManager.INSTANCE.getDaoSession().userDetailsDao;

        DbUserDetails details = new DbUserDetails();
        details.coreVersion = ((sCore) cryptoCore).getVersion();
        // Each save records the crypto core's version, the type score and the current time along
        // with both keys; insertOrReplace overwrites a row with the same key instead of failing.
        details.coreType = "score";
        details.timestamp = new Date();
        details.publicKey = publicKey;
        details.privateKey = privateKey;

        dao.insertOrReplace(details);
    }
}
