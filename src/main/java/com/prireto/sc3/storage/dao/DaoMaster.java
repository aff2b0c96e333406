/*
 * Builds the per-table DAO configurations for one SQLCipher database and hands them to new
 * sessions. The constructor registers each DAO class once. newSession passes the whole map to
 * DaoSession, which clones every config it needs.
 */
package com.prireto.sc3.storage.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/** Master of DAO: registers the configuration of all DAOs. */
public class DaoMaster
{
    public final SQLiteDatabase database;
    public final Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigs;

    public DaoMaster(SQLiteDatabase database)
    {
        this.database = database;
        daoConfigs = new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();

        // Every DAO that DaoSession looks up must be registered here. Otherwise its map lookup
        // returns null and the session constructor throws NullPointerException on clone.
        registerDao(DbContactDao.class);
        registerDao(DbContactKeyDao.class);
        registerDao(DbConversationDao.class);
        registerDao(DbContactAliasDao.class);
        registerDao(DbContactProfileCardDao.class);
        registerDao(DbContactProfilePictureDao.class);
        registerDao(DbCallDao.class);
        registerDao(DbKeyExchangeDao.class);
        registerDao(DbMessageDao.class);
        registerDao(DbAttachmentDao.class);
        registerDao(DbPbxExtensionDao.class);
        registerDao(DbEncryptionKeyDao.class);
        registerDao(DbBaseConversationItemDao.class);
        registerDao(DbEcsNotificationDao.class);
        registerDao(DbUserDetailsDao.class);
        registerDao(DbDownloadMetaDataDao.class);
        registerDao(DbProfileDownloadMetaDataDao.class);
        registerDao(DbGroupMemberDao.class);
        registerDao(DbEcsRequestDao.class);
        registerDao(DbSettingDao.class);
    }

    /**
     * Configs are keyed by DAO class, so registering the same class again replaces its earlier
     * config.
     */
    public void registerDao(Class cl)
    {
        DaoConfig daoConfig = new DaoConfig(database, cl);
        daoConfigs.put(cl, daoConfig);
    }

    /** A session over this database, its DAOs built from clones of the configs above. */
    public DaoSession newSession(IdentityScopeType type)
    {
        // All sessions share this map. Because DaoSession clones each config, no session's
        // identity scope is set on these master configs.
        return new DaoSession(database, type, daoConfigs);
    }

}
