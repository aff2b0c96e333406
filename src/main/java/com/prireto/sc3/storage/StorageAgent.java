/*
 * Gives storage code one place to reach the database. It takes a DAO session from DBManager when
 * constructed, exposes several of that session's DAOs as fields, and wraps the session's DAOs in a
 * RepositoryFactoryImpl. The getters return repositories from that factory by interface type.
 * Field initializers run in declaration order, so each field depends on the ones declared above
 * it.
 */
package com.prireto.sc3.storage;

import com.soltavia.csg4.services.database.DBManager;
import com.prireto.sc3.storage.dao.DaoSession;
import com.prireto.sc3.storage.dao.DbAttachmentDao;
import com.prireto.sc3.storage.dao.DbBaseConversationItemDao;
import com.prireto.sc3.storage.dao.DbCallDao;
import com.prireto.sc3.storage.dao.DbContactDao;
import com.prireto.sc3.storage.dao.DbContactProfileCardDao;
import com.prireto.sc3.storage.dao.DbContactProfilePictureDao;
import com.prireto.sc3.storage.dao.DbConversationDao;
import com.prireto.sc3.storage.dao.DbKeyExchangeDao;
import com.prireto.sc3.storage.dao.DbMessageDao;
import com.prireto.sc3.storage.repository.CciRequestRepository;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ConversationItemRepository;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.EncryptionKeyRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepository;
import com.prireto.sc3.storage.repository.RepositoryFactory;
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl;

public class StorageAgent
{
    /**
     * Must stay the first field, because every initializer below reads daoSession. Moving it lower
     * would make those initializers dereference null and throw NullPointerException during
     * construction.
     */
    public final DaoSession daoSession                          = DBManager.INSTANCE.getDaoSession();

    // Direct access to the DAOs
    public final DbContactDao contactDao                        = daoSession.contactDao;
    /**
     * These fields hold the same DAO instances as daoSession, so entities loaded through them
     * share whatever identity scope that session was created with.
     */
    public final DbMessageDao messageDao                        = daoSession.messageDao;
    public final DbAttachmentDao attachmentDao                  = daoSession.attachmentDao;
    public final DbConversationDao conversationDao              = daoSession.conversationDao;
    public final DbKeyExchangeDao keyExchangeDao                = daoSession.keyExchangeDao;
    public final DbCallDao callDao                              = daoSession.callDao;
    public final DbContactProfileCardDao contactProfileCardDao  = daoSession.contactProfileCardDao;
    public final DbContactProfilePictureDao contactProfilePictureDao
        = daoSession.contactProfilePictureDao;
    public final DbBaseConversationItemDao baseConversationItemDao
        = daoSession.baseConversationItemDao;

    // Repositories over the DAOs
    public RepositoryFactory repositoryFactory = new RepositoryFactoryImpl(contactProfileCardDao,contactDao,contactProfilePictureDao,daoSession.contactAliasDao,daoSession.contactKeyDao,conversationDao,keyExchangeDao,messageDao,attachmentDao,callDao,daoSession.groupMemberDao,daoSession.ecsRequestDao,baseConversationItemDao, daoSession.ecsNotificationDao, daoSession.pbxExtensionDao, daoSession.encryptionKeyDao);

    /**
     * repositoryFactory is not final, and each getter casts it back to RepositoryFactoryImpl.
     * Assigning any other RepositoryFactory implementation to it makes these calls throw
     * ClassCastException. Each getter asks the factory for the repository stored under the
     * interface class that the getter returns.
     */
    public CciRequestRepository getCciRequestRepository()                   { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(CciRequestRepository.class); }
    /**
     * Some DAOs given to the factory, such as the alias, key and group member DAOs, come straight
     * from daoSession and have no field here.
     */
    public ContactRepository getContactRepository()                         { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(ContactRepository.class); }
    public ConversationItemRepository getConversationItemRepository()       { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(ConversationItemRepository.class); }
    public ConversationRepository getConversationRepository()               { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(ConversationRepository.class); }
    public EncryptionKeyRepository getEncryptionKeyRepository()             { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(EncryptionKeyRepository.class); }
    /**
     * A new repository follows the same pattern: an accessor that passes its interface class to
     * getRepository.
     */
    public PbxExtensionRepository getPbxExtensionRepository()               { return ((RepositoryFactoryImpl) repositoryFactory).getRepository(PbxExtensionRepository.class); }
}
