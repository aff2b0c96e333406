/*
 * Mirrors the group gateway's groups into local storage and sends the gateway requests. Outgoing
 * requests are each stored in the CCI request repository first and then handed to the
 * conversations agent as a SendCciGatewayRequest; the list-members and add-group responses delete
 * their stored request by its id. Incoming notifications and responses create or flag the group
 * contact, rewrite its stored member rows and add an event item to the group's conversation. All
 * state lives in the three repositories taken from the storage agent at construction.
 */
package com.prireto.sc3.groups;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest;
import com.prireto.sc3.groups.cci.notifications.AddGroupCciNotification;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.requests.ListMembersCciRequest;
import com.prireto.sc3.groups.cci.responses.AddGroupCciResponse;
import com.prireto.sc3.groups.cci.responses.BaseCciResponse;
import com.prireto.sc3.groups.cci.responses.EditMembersCciResponse;
import com.prireto.sc3.groups.cci.responses.ListMembersCciResponse;
import com.prireto.sc3.groups.model.EcsGatewayUserModel;
import com.prireto.sc3.storage.StorageAgent;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbGroupMember;
import com.prireto.sc3.storage.repository.CciRequestRepository;
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ContactRepositoryImpl;
import com.prireto.sc3.storage.repository.GroupMemberRepository;
import com.prireto.sc3.storage.repository.GroupMembersRepositoryImpl;
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.CsgContactOrigin;

import com.prireto.sc3.groups.cci.requests.AddGroupCciRequest;
import com.prireto.sc3.groups.cci.requests.CciRequest;
import com.prireto.sc3.groups.cci.requests.CciRequestFactory;
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest;
import com.prireto.sc3.groups.cci.requests.GroupInfoCciRequest;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO;
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbEcsNotificationType;
import com.prireto.sc3.storage.repository.BaseConversationItemRepository;
import com.prireto.sc3.storage.repository.BaseConversationItemRepositoryImpl;
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl;
import com.soltavia.csg4.services.group.CsgGroupCreationEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The groups the group gateway (ECS) keeps for the user: the group contacts (flag 32), their
 * members as the gateway's notifications and responses give them, and the gateway's control user
 * (flag 4).
 */
public class GroupManagerImpl implements GroupManager {
    /**
     * Fetched once from the storage agent; later calls cast them to their Impl classes to reach
     * the methods used here.
     */
    public final ContactRepository contactRepository;
    public final CciRequestRepository cciRequestRepository;
    public final GroupMembersRepositoryImpl groupMembersRepository;

    public GroupManagerImpl() {
        StorageAgent storageAgent = CsgProvider.INSTANCE.getStorageAgent();
        contactRepository = storageAgent.getContactRepository();
        cciRequestRepository = storageAgent.getCciRequestRepository();
        // The member repository is looked up in the factory by its interface class and cast to its
        // implementation; any other type makes construction throw ClassCastException.
        groupMembersRepository = (GroupMembersRepositoryImpl) ((RepositoryFactoryImpl) storageAgent.repositoryFactory)
                .getRepository(GroupMemberRepository.class);
    }

    /** The gateway's control user, as the profile names it: a system contact. */
    public void addEcsGatewayUser(EcsGatewayUserModel user) {
        DbContact contact = ((ContactRepositoryImpl) contactRepository).getContactByUid(user.getUid());
        if (contact == null) {
            // A new control contact gets flags 1|4 = 5 (established and system); an existing one
            // only gains flag 4 when it lacks it, so its other flags stay.
            contact = ((ContactRepositoryImpl) contactRepository).createContact(user.getUid(), user.getAlias(), null, 1 | 4,
                    CsgContactOrigin.LOCAL_CREATION);
        } else if (!SafeParcelWriter.g(contact.contactStatus)) {
            ((ContactRepositoryImpl) contactRepository).addFlags(contact, 4);
        }
        // The requests to the gateway are sealed to its key: the key exchange starts with it.
        if (contact.findKey("score") == null) {
            // Only a contact with no "score" key triggers sendKeyUp, so calling this again for a
            // keyed contact sends nothing.
            CsgProvider.INSTANCE.getConversationsAgent().sendKeyUp(contact);
        }
    }

    /** Asks the gateway for the group's members; the answer comes as a LIST_MEMBERS response. */
    public void syncGroup(DbContact group) {
        // Stored before sending so handleListMembersResponse can delete it by its request id when
        // the answer comes.
        ListMembersCciRequest request = new ListMembersCciRequest(group.uid);
        ((CciRequestRepositoryImpl) cciRequestRepository).insertListMembersRequest(request);
        // Sent to the group contact itself, unlike createGroup, which goes to a control user.
        CsgProvider.INSTANCE.getConversationsAgent().sendGatewayRequest(new SendCciGatewayRequest(group, NetworkFunctions.gson, request));
    }

    /** The user was added to a group: the group contact and all its members. */
    public void handleAddGroupNotification(AddGroupCciNotification notification, String guid) {
        // groupContact returns null only when there is no group uid; then neither members nor an
        // event are stored.
        DbContact group = groupContact(notification);
        if (group != null) {
            // The notification carries the full member list, so stored members it leaves out are
            // deleted.
            replaceMembers(group.uid, notification.getAllMembers());
            addNotification(group, DbEcsNotificationType.GROUP_CREATED, notification.getRequesterUid(), guid);
        }
    }

    /** Members added, changed or removed: each modified member as its action says. */
    public void handleEditMembersNotification(EditMembersCciResponse response, String guid) {
        // A response without modified members changes nothing and adds no events.
        if (response.getModifiedMembers() == null) return;
        // The group contact may be missing; members are still written, only the conversation
        // events are skipped.
        DbContact group = ((ContactRepositoryImpl) contactRepository).getContactByUid(response.getGroupUid());
        for (GroupMember member : response.getModifiedMembers()) {
            // Either action word, in any case, removes the member; any other action, including
            // null, adds or updates it.
            boolean removed = "remove".equalsIgnoreCase(member.action) || "delete".equalsIgnoreCase(member.action);
            if (removed) {
                removeMember(response.getGroupUid(), member.uid);
            } else {
                groupMembersRepository.addOrUpdateMember(response.getGroupUid(), member.uid, member.alias, member.name, member.permission);
            }
            if (group != null) {
                // Permission 0 is reported as a removal even though the row was written; e.g.
                // action "update" with permission 0 calls addOrUpdateMember and posts
                // USER_REMOVED.
                addNotification(group, removed || member.permission == 0 ? DbEcsNotificationType.USER_REMOVED : DbEcsNotificationType.USER_ADDED, member.uid, guid);
            }
        }
    }

    /** The requester left the group. */
    public void handleLeaveGroupNotification(BaseCciResponse response, String guid) {
        // The member row is deleted even with no stored group contact; only the event needs the
        // contact.
        removeMember(response.getGroupUid(), response.getRequesterUid());
        DbContact group = ((ContactRepositoryImpl) contactRepository).getContactByUid(response.getGroupUid());
        if (group != null) {
            addNotification(group, DbEcsNotificationType.USER_LEFT, response.getRequesterUid(), guid);
        }
    }

    /** The group's whole member list, as the gateway holds it. */
    public void handleListMembersResponse(ListMembersCciResponse response, String guid) {
        ((CciRequestRepositoryImpl) cciRequestRepository).deleteRequest(response.getRequestId());
        // Result 1 is taken as success; any other result only drops the stored request and leaves
        // the members unchanged.
        if (response.getResult() == 1) {
            replaceMembers(response.getGroupUid(), response.getAllMembers());
        }
    }

    /** The gateway made the group the user asked for. */
    public void handleAddGroupResponse(AddGroupCciResponse response, IncomingMessageDto message) {
        ((CciRequestRepositoryImpl) cciRequestRepository).deleteRequest(response.getRequestId());
        if (response.getResult() == 1) {
            DbContact group = groupContact(response);
            if (group != null) {
                // Members are filled by the LIST_MEMBERS answer to this sync, not from this
                // response.
                syncGroup(group);
                // The user is named as the creator, and the message guid becomes the event's id.
                addNotification(group, DbEcsNotificationType.GROUP_CREATED, CsgProvider.INSTANCE.getUserDetails().getUid(), message.getGuid());
            }
        }
        // The presenter hears CREATED or FAILED whether or not a contact was made; e.g. result 1
        // with a null group uid still reports CREATED.
        notifyCreation(response.getResult() == 1 ? CsgGroupCreationEvent.CREATED : CsgGroupCreationEvent.FAILED);
    }

    /**
     * Asks the gateway's control user for a group of these members; its answer (handleAddGroupResponse)
     * makes the group contact.
     */
    public void createGroup(GroupMember[] members, String name, CciRequestFactory.GroupAccessibility accessibility,
                            GroupDirectionEnum direction) {
        // The first stored control contact receives the request; with none,
        // NoEcsControlUserException is thrown before anything is stored or sent.
        List<DbContact> controls = ((ContactRepositoryImpl) contactRepository).getAllEcsControlContacts();
        if (controls.isEmpty()) {
            throw new NoEcsControlUserException();
        }
        // The enums go out as their mode strings, e.g. TWO_WAY_GROUP as "TWO_WAY".
        AddGroupCciRequest request = new AddGroupCciRequest(accessibility.mode, direction.getMode(), name, members);
        ((CciRequestRepositoryImpl) cciRequestRepository).insertAddGroupRequest(request);
        // CREATING is reported before the send; the response later reports CREATED or FAILED.
        notifyCreation(CsgGroupCreationEvent.CREATING);
        send(controls.get(0), request);
    }

    /** Asks the gateway for the group's members and its info. */
    public void requestGroupUpdate(DbContact group) {
        // Two requests go out: a list-members request through syncGroup, then a group-info
        // request, each stored before it is sent.
        syncGroup(group);
        GroupInfoCciRequest request = new GroupInfoCciRequest(group.uid);
        ((CciRequestRepositoryImpl) cciRequestRepository).insertGroupInfoRequest(request);
        send(group, request);
    }

    /** Asks the gateway to take these members (permission 0) out of the group. */
    public void removeMembers(DbContact group, GroupMember[] members) {
        // Nothing is removed from storage here; stored member rows change only through the handle
        // methods.
        EditMembersCciRequest request = new EditMembersCciRequest(group.uid, members);
        ((CciRequestRepositoryImpl) cciRequestRepository).insertEditMembersRequest(request);
        send(group, request);
    }

    /** Only the admins of a group change it. */
    public void checkGroupAdmin(DbContact group) {
        // A contact without flag 32 is refused, named by its first alias, or null when it has
        // none.
        if (!SafeParcelWriter.f(group.contactStatus)) {
            throw new ContactNotAGroupException(group.uid, group.getAliases().isEmpty() ? null : group.getAliases().get(0).name);
        }
        CsgGroupMemberDTO self = ((CsgGroupServiceImpl) CsgProvider.INSTANCE.getGroupService())
                .getGroupMember(group.uid, CsgProvider.INSTANCE.getUserDetails().getUid(), true);
        // The user's own member row, looked up by the user's uid, must exist and be an admin.
        if (self == null || !self.isAdmin()) {
            throw new IllegalStateException("Not an admin of group " + group.uid);
        }
    }

    /** A group event, shown in the group's conversation. */
    public void addNotification(DbContact group, DbEcsNotificationType type, String memberUid, String id) {
        StorageAgent storageAgent = CsgProvider.INSTANCE.getStorageAgent();
        ConversationRepositoryImpl conversations = (ConversationRepositoryImpl) storageAgent.getConversationRepository();
        // Looked up by the group contact's row id and made if missing, so an event can be the
        // first item of a group's conversation.
        DbConversation conversation = conversations.getOrCreateConversation(group.id);
        ((BaseConversationItemRepositoryImpl) ((RepositoryFactoryImpl) storageAgent.repositoryFactory)
                .getRepository(BaseConversationItemRepository.class)).createEcsNotification(group, conversation, type, memberUid, id);
        // A new conversation starts hidden; an event shows it, as a stored message does.
        conversations.unarchiveConversation(conversation);
    }

    private void send(DbContact contact, CciRequest request) {
        // Each request is wrapped with the shared gson for serialization and handed to the
        // conversations agent.
        CsgProvider.INSTANCE.getConversationsAgent().sendGatewayRequest(new SendCciGatewayRequest(contact, NetworkFunctions.gson, request));
    }

    private void notifyCreation(CsgGroupCreationEvent event) {
        Function1<CsgGroupCreationEvent, Unit> listener = CsgProvider.INSTANCE.getGroupService().getContactsPresenter();
        // The group service's contacts presenter is the only listener; when none is set the event
        // is dropped.
        if (listener != null) {
            listener.invoke(event);
        }
    }

    private DbContact groupContact(AddGroupCciResponse response) {
        // No group uid means no contact to make or update; callers then skip their storage steps.
        if (response.getGroupUid() == null) return null;
        ContactRepositoryImpl contacts = (ContactRepositoryImpl) contactRepository;
        DbContact group = contacts.getContactByUid(response.getGroupUid());
        if (group == null) {
            // A new group contact gets flags 1|32 = 33 (established and group) with the response's
            // alias and name.
            group = contacts.createContact(response.getGroupUid(), response.getGroupAlias(), response.getGroupName(), 1 | 32,
                    CsgContactOrigin.LOCAL_CREATION);
        } else if (!SafeParcelWriter.f(group.contactStatus)) {
            // The group's key exchange came first and stored it as a person.
            contacts.getProfileCard(group).nickname = response.getGroupName();
            contacts.addFlags(group, 32);
        }
        if (response.getGroupDirection() != null) {
            // The direction string, e.g. "ONE_WAY", overwrites the stored one and the contact is
            // saved; a null direction keeps what is stored.
            group.contactDirection = response.getGroupDirection();
            contacts.updateContact(group);
        }
        return group;
    }

    private void replaceMembers(String groupUid, GroupMember[] members) {
        // A null list changes nothing, while an empty array deletes every stored member of the
        // group.
        if (members == null) return;
        // Uids of the incoming list; e.g. stored {a, b} and incoming {b, c}: b is updated, c
        // added, then a deleted.
        Set<String> current = new HashSet<>();
        for (GroupMember member : members) {
            current.add(member.uid);
            groupMembersRepository.addOrUpdateMember(groupUid, member.uid, member.alias, member.name, member.permission);
        }
        for (DbGroupMember stored : groupMembersRepository.getMembersByGroup(groupUid)) {
            if (!current.contains(stored.getUid())) {
                groupMembersRepository.deleteMember(stored);
            }
        }
    }

    private void removeMember(String groupUid, String memberUid) {
        // Removing a member who is not stored does nothing.
        DbGroupMember member = groupMembersRepository.findMember(groupUid, memberUid);
        if (member != null) {
            groupMembersRepository.deleteMember(member);
        }
    }
}
