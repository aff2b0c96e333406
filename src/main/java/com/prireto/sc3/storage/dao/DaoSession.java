/*
 * Builds one session over the database. For each entity it clones the master config, sets up an
 * identity scope of the requested type on the clone, constructs the DAO with that config and this
 * session, and records the DAO against its entity class. Every config is scoped before any DAO is
 * built, and the entity-to-DAO map is filled last.
 */
package com.prireto.sc3.storage.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/** Session for DAOs: holds one DAO per entity, each with its own identity scope. */
public class DaoSession extends AbstractDaoSession
{
    /**
     * Each entity keeps both its DAO and the cloned config the DAO was built from. That config,
     * not the master one, carries this session's identity scope.
     */
    public final DbContactDao contactDao;
    public final DaoConfig contactConfig;

    public final DbContactKeyDao contactKeyDao;
    public final DaoConfig contactKeyConfig;

    public final DbConversationDao conversationDao;
    public final DaoConfig conversationConfig;

    public final DbContactAliasDao contactAliasDao;
    public final DaoConfig contactAliasConfig;

    public final DbContactProfileCardDao contactProfileCardDao;
    public final DaoConfig contactProfileCardConfig;

    public final DbContactProfilePictureDao contactProfilePictureDao;
    public final DaoConfig contactProfilePictureConfig;

    public final DbCallDao callDao;
    public final DaoConfig callConfig;

    public final DbKeyExchangeDao keyExchangeDao;
    public final DaoConfig keyExchangeConfig;

    public final DbMessageDao messageDao;
    public final DaoConfig messageConfig;

    public final DbAttachmentDao attachmentDao;
    public final DaoConfig attachmentConfig;

    public final DbPbxExtensionDao pbxExtensionDao;
    public final DaoConfig pbxExtensionConfig;

    public final DbEncryptionKeyDao encryptionKeyDao;
    public final DaoConfig encryptionKeyConfig;

    /**
     * Backs the DbBaseConversationItem rows that BaseConversationItem subclasses cast themselves
     * to when they read or write their date.
     */
    public final DbBaseConversationItemDao baseConversationItemDao;
    public final DaoConfig baseConversationItemConfig;

    public final DbEcsNotificationDao ecsNotificationDao;
    public final DaoConfig ecsNotificationConfig;

    public final DbUserDetailsDao userDetailsDao;
    public final DaoConfig userDetailsConfig;

    public final DbDownloadMetaDataDao downloadMetaDataDao;
    public final DaoConfig downloadMetaDataConfig;

    public final DbProfileDownloadMetaDataDao profileDownloadMetaDataDao;
    public final DaoConfig profileDownloadMetaDataConfig;

    public final DbGroupMemberDao groupMemberDao;
    public final DaoConfig groupMemberConfig;

    public final DbEcsRequestDao ecsRequestDao;
    public final DaoConfig ecsRequestConfig;

    /**
     * The setting DAO can also be reached through getSettingDao below.
     */
    public final DbSettingDao settingDao;
    public final DaoConfig settingConfig;

    /**
     * daoConfigMap is the master map from DaoMaster. Every DAO class read below must be in it,
     * because a missing key returns null and the clone call then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap)
    {
        // AbstractDaoSession keeps the database and provides entityToDao, which the put calls
        // below fill.
        super(db);

        // Cloning gives this session its own copy, so initIdentityScope does not change the config
        // that other sessions built from the same map also use.
        contactConfig = daoConfigMap.get(DbContactDao.class).clone();
        // With IdentityScopeType.Session the DAO caches loaded entities by key, so loading the
        // same contact row twice returns the same object. With None, every load builds a new
        // object.
        contactConfig.initIdentityScope(type);

        contactKeyConfig = daoConfigMap.get(DbContactKeyDao.class).clone();
        contactKeyConfig.initIdentityScope(type);

        conversationConfig = daoConfigMap.get(DbConversationDao.class).clone();
        conversationConfig.initIdentityScope(type);

        contactAliasConfig = daoConfigMap.get(DbContactAliasDao.class).clone();
        contactAliasConfig.initIdentityScope(type);

        contactProfileCardConfig = daoConfigMap.get(DbContactProfileCardDao.class).clone();
        contactProfileCardConfig.initIdentityScope(type);

        contactProfilePictureConfig = daoConfigMap.get(DbContactProfilePictureDao.class).clone();
        contactProfilePictureConfig.initIdentityScope(type);

        callConfig = daoConfigMap.get(DbCallDao.class).clone();
        callConfig.initIdentityScope(type);

        keyExchangeConfig = daoConfigMap.get(DbKeyExchangeDao.class).clone();
        keyExchangeConfig.initIdentityScope(type);

        messageConfig = daoConfigMap.get(DbMessageDao.class).clone();
        messageConfig.initIdentityScope(type);

        attachmentConfig = daoConfigMap.get(DbAttachmentDao.class).clone();
        attachmentConfig.initIdentityScope(type);

        pbxExtensionConfig = daoConfigMap.get(DbPbxExtensionDao.class).clone();
        pbxExtensionConfig.initIdentityScope(type);

        encryptionKeyConfig = daoConfigMap.get(DbEncryptionKeyDao.class).clone();
        encryptionKeyConfig.initIdentityScope(type);

        baseConversationItemConfig = daoConfigMap.get(DbBaseConversationItemDao.class).clone();
        baseConversationItemConfig.initIdentityScope(type);

        ecsNotificationConfig = daoConfigMap.get(DbEcsNotificationDao.class).clone();
        ecsNotificationConfig.initIdentityScope(type);

        userDetailsConfig = daoConfigMap.get(DbUserDetailsDao.class).clone();
        userDetailsConfig.initIdentityScope(type);

        downloadMetaDataConfig = daoConfigMap.get(DbDownloadMetaDataDao.class).clone();
        downloadMetaDataConfig.initIdentityScope(type);

        profileDownloadMetaDataConfig = daoConfigMap.get(DbProfileDownloadMetaDataDao.class)
                                                    .clone();
        // Every initIdentityScope call takes its scope from type, so one choice applies to all
        // twenty entities of this session.
        profileDownloadMetaDataConfig.initIdentityScope(type);

        groupMemberConfig = daoConfigMap.get(DbGroupMemberDao.class).clone();
        groupMemberConfig.initIdentityScope(type);

        ecsRequestConfig = daoConfigMap.get(DbEcsRequestDao.class).clone();
        ecsRequestConfig.initIdentityScope(type);

        settingConfig = daoConfigMap.get(DbSettingDao.class).clone();
        settingConfig.initIdentityScope(type);

        // DAOs are built only after every config is scoped. greenDAO's AbstractDao takes the
        // identity scope from its config in its constructor, so a DAO built earlier would run
        // without the cache.
        contactDao = new DbContactDao(contactConfig, this);
        // Each DAO receives this session, so all DAOs of one session work against the same session
        // object and its entity map.
        contactKeyDao = new DbContactKeyDao(contactKeyConfig, this);
        conversationDao = new DbConversationDao(conversationConfig, this);
        contactAliasDao = new DbContactAliasDao(contactAliasConfig, this);
        contactProfileCardDao = new DbContactProfileCardDao(contactProfileCardConfig, this);
        contactProfilePictureDao = new DbContactProfilePictureDao(contactProfilePictureConfig,
                                                                  this);
        callDao = new DbCallDao(callConfig, this);
        keyExchangeDao = new DbKeyExchangeDao(keyExchangeConfig, this);
        messageDao = new DbMessageDao(messageConfig, this);
        attachmentDao = new DbAttachmentDao(attachmentConfig, this);
        pbxExtensionDao = new DbPbxExtensionDao(pbxExtensionConfig, this);
        encryptionKeyDao = new DbEncryptionKeyDao(encryptionKeyConfig, this);
        baseConversationItemDao = new DbBaseConversationItemDao(baseConversationItemConfig, this);
        ecsNotificationDao = new DbEcsNotificationDao(ecsNotificationConfig, this);
        userDetailsDao = new DbUserDetailsDao(userDetailsConfig, this);
        downloadMetaDataDao = new DbDownloadMetaDataDao(downloadMetaDataConfig, this);
        profileDownloadMetaDataDao = new DbProfileDownloadMetaDataDao(
                profileDownloadMetaDataConfig, this);
        groupMemberDao = new DbGroupMemberDao(groupMemberConfig, this);
        ecsRequestDao = new DbEcsRequestDao(ecsRequestConfig, this);
        // settingDao is the last DAO built, so all twenty DAOs exist before any entity is mapped.
        settingDao = new DbSettingDao(settingConfig, this);

        // entityToDao lets session-level calls such as insert, update, delete or load pick a DAO
        // from the entity's class. Those generic calls fail for any entity class left out of this
        // map.
        entityToDao.put(DbContact.class, contactDao);
        entityToDao.put(DbContactKey.class, contactKeyDao);
        entityToDao.put(DbConversation.class, conversationDao);
        entityToDao.put(DbContactAlias.class, contactAliasDao);
        entityToDao.put(DbContactProfileCard.class, contactProfileCardDao);
        entityToDao.put(DbContactProfilePicture.class, contactProfilePictureDao);
        entityToDao.put(DbCall.class, callDao);
        entityToDao.put(DbKeyExchange.class, keyExchangeDao);
        entityToDao.put(DbMessage.class, messageDao);
        entityToDao.put(DbAttachment.class, attachmentDao);
        entityToDao.put(DbPbxExtension.class, pbxExtensionDao);
        entityToDao.put(DbEncryptionKey.class, encryptionKeyDao);
        entityToDao.put(DbBaseConversationItem.class, baseConversationItemDao);
        entityToDao.put(DbEcsNotification.class, ecsNotificationDao);
        entityToDao.put(DbUserDetails.class, userDetailsDao);
        entityToDao.put(DbDownloadMetaData.class, downloadMetaDataDao);
        entityToDao.put(DbProfileDownloadMetaData.class, profileDownloadMetaDataDao);
        entityToDao.put(DbGroupMember.class, groupMemberDao);
        entityToDao.put(DbEcsRequest.class, ecsRequestDao);
        // DaoMaster's registrations and this map cover the same entities. A new entity needs a
        // registration there, plus a field pair, a clone step and a map entry here.
        entityToDao.put(DbSetting.class, settingDao);
    }

    /**
     * The only explicit getter; every other DAO is read through its public final field.
     */
    public DbSettingDao getSettingDao()
    {
        return settingDao;
    }
}
