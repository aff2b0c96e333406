/*
 * Builds every repository once, in the constructor, from the DAOs passed in, wires those that
 * depend on each other, and keeps them in a map keyed by interface. getRepository returns the
 * instance registered under the requested interface or throws RepositoryDoesNotExistException, so
 * callers share one instance per type instead of getting new objects per call. Construction
 * follows the dependencies: the contact repository comes first because the conversation and
 * group-member repositories take it as an argument, and two references on the conversation
 * repository are set by field assignment once the objects they point to exist.
 */
package com.prireto.sc3.storage.repository;

import com.prireto.sc3.storage.dao.DbAttachmentDao;
import com.prireto.sc3.storage.dao.DbBaseConversationItemDao;
import com.prireto.sc3.storage.dao.DbCallDao;
import com.prireto.sc3.storage.dao.DbContactAliasDao;
import com.prireto.sc3.storage.dao.DbContactDao;
import com.prireto.sc3.storage.dao.DbContactKeyDao;
import com.prireto.sc3.storage.dao.DbContactProfileCardDao;
import com.prireto.sc3.storage.dao.DbContactProfilePictureDao;
import com.prireto.sc3.storage.dao.DbConversationDao;
import com.prireto.sc3.storage.dao.DbEcsNotificationDao;
import com.prireto.sc3.storage.dao.DbEcsRequestDao;
import com.prireto.sc3.storage.dao.DbEncryptionKeyDao;
import com.prireto.sc3.storage.dao.DbGroupMemberDao;
import com.prireto.sc3.storage.dao.DbKeyExchangeDao;
import com.prireto.sc3.storage.dao.DbMessageDao;
import com.prireto.sc3.storage.dao.DbPbxExtensionDao;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class RepositoryFactoryImpl implements RepositoryFactory {

    /**
     * Keys are interface classes, not implementation classes; the constructor puts eight entries.
     */
    public Map<Class, Repository> repositories = new HashMap<>();

    public RepositoryFactoryImpl(DbContactProfileCardDao dbContactProfileCardDao,
                                 DbContactDao contactDao,
                                 DbContactProfilePictureDao dbContactProfilePictureDao,
                                 DbContactAliasDao dbContactAliasDao,
                                 DbContactKeyDao dbContactKeyDao,
                                 DbConversationDao dbConversationDao,
                                 DbKeyExchangeDao dbKeyExchangeDao,
                                 DbMessageDao dbMessageDao,
                                 DbAttachmentDao dbAttachmentDao,
                                 DbCallDao dbCallDao,
                                 DbGroupMemberDao dbGroupMemberDao,
                                 DbEcsRequestDao dbEcsRequestDao,
                                 DbBaseConversationItemDao dbBaseConversationItemDao,
                                 DbEcsNotificationDao dbEcsNotificationDao,
                                 DbPbxExtensionDao dbPbxExtensionDao,
                                 DbEncryptionKeyDao dbEncryptionKeyDao) {
        // Built first because the conversation and group-member repositories take it in their
        // constructors; it gets the same default EventBus that GroupMembersRepositoryImpl posts
        // to.
        ContactRepositoryImpl contactRepository =
                new ContactRepositoryImpl(dbContactProfileCardDao, contactDao,
                        dbContactProfilePictureDao, EventBus.getDefault(), dbContactKeyDao,
                        dbContactAliasDao);
        ConversationRepositoryImpl conversationRepository =
                new ConversationRepositoryImpl(dbConversationDao, contactRepository);
        ConversationItemRepositoryImpl conversationItemRepository =
                new ConversationItemRepositoryImpl(conversationRepository, dbCallDao,
                        dbAttachmentDao, dbMessageDao, dbKeyExchangeDao);
        // The conversation and item repositories refer to each other, so the item repository is
        // built with the conversation repository and then assigned back into its field.
        conversationRepository.conversationItemRepository = conversationItemRepository;
        GroupMembersRepositoryImpl groupMemberRepository = new GroupMembersRepositoryImpl(
                dbGroupMemberDao, contactRepository
        );

        CciRequestRepositoryImpl cciRequestRepository = new CciRequestRepositoryImpl(
                dbEcsRequestDao
        );

        PbxExtensionRepositoryImpl pbxExtensionRepository =
                new PbxExtensionRepositoryImpl(dbPbxExtensionDao);

        BaseConversationItemRepository baseConversationItemRepository =
                new BaseConversationItemRepositoryImpl(dbBaseConversationItemDao,
                        dbEcsNotificationDao);
        // Set as a field after construction, in the same way as the item repository above.
        conversationRepository.baseConversationItemRepository = baseConversationItemRepository;

        EncryptionKeyRepository encryptionKeyRepository =
                new EncryptionKeyRepositoryImpl(dbEncryptionKeyDao);

        // Registration is by interface, so getRepository(GroupMembersRepositoryImpl.class) throws
        // while getRepository(GroupMemberRepository.class) returns the instance.
        repositories.put(ContactRepository.class, contactRepository);
        repositories.put(ConversationRepository.class, conversationRepository);
        repositories.put(ConversationItemRepository.class, conversationItemRepository);
        repositories.put(CciRequestRepository.class, cciRequestRepository);
        repositories.put(GroupMemberRepository.class, groupMemberRepository);
        repositories.put(BaseConversationItemRepository.class, baseConversationItemRepository);
        repositories.put(PbxExtensionRepository.class, pbxExtensionRepository);
        repositories.put(EncryptionKeyRepository.class, encryptionKeyRepository);
    }

    public <T extends Repository> T getRepository(Class<T> tClass) {
        // containsKey is checked instead of testing get for null, so a missing type raises an
        // exception naming it.
        if (!repositories.containsKey(tClass)) {
            throw new RepositoryDoesNotExistException(tClass);
        }
        // The unchecked cast relies on each entry having been put under an interface that its
        // value implements.
        return (T) repositories.get(tClass);
    }
}
