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

import java.util.HashSet;
import java.util.Set;

/**
 * The groups the group gateway (ECS) keeps for the user: the group contacts (flag 32), their
 * members as the gateway's notifications and responses give them, and the gateway's control user
 * (flag 4).
 */
public class GroupManagerImpl implements GroupManager {
    public final ContactRepository contactRepository;
    public final CciRequestRepository cciRequestRepository;
    public final GroupMembersRepositoryImpl groupMembersRepository;

    public GroupManagerImpl() {
        StorageAgent storageAgent = CsgProvider.INSTANCE.getStorageAgent();
        contactRepository = storageAgent.getContactRepository();
        cciRequestRepository = storageAgent.getCciRequestRepository();
        groupMembersRepository = (GroupMembersRepositoryImpl) ((RepositoryFactoryImpl) storageAgent.repositoryFactory)
                .getRepository(GroupMemberRepository.class);
    }

    /** The gateway's control user, as the profile names it: a system contact. */
    public void addEcsGatewayUser(EcsGatewayUserModel user) {
        DbContact contact = ((ContactRepositoryImpl) contactRepository).getContactByUid(user.getUid());
        if (contact == null) {
            ((ContactRepositoryImpl) contactRepository).createContact(user.getUid(), user.getAlias(), null, 1 | 4,
                    CsgContactOrigin.LOCAL_CREATION);
        } else if (!SafeParcelWriter.g(contact.contactStatus)) {
            ((ContactRepositoryImpl) contactRepository).addFlags(contact, 4);
        }
    }

    /** Asks the gateway for the group's members; the answer comes as a LIST_MEMBERS response. */
    public void syncGroup(DbContact group) {
        ListMembersCciRequest request = new ListMembersCciRequest(group.uid);
        ((CciRequestRepositoryImpl) cciRequestRepository).insertListMembersRequest(request);
        CsgProvider.INSTANCE.getConversationsAgent().sendGatewayRequest(new SendCciGatewayRequest(group, NetworkFunctions.gson, request));
    }

    /** The user was added to a group: the group contact and all its members. */
    public void handleAddGroupNotification(AddGroupCciNotification notification, String guid) {
        DbContact group = groupContact(notification);
        if (group != null) {
            replaceMembers(group.uid, notification.getAllMembers());
        }
    }

    /** Members added, changed or removed: each modified member as its action says. */
    public void handleEditMembersNotification(EditMembersCciResponse response, String guid) {
        if (response.getModifiedMembers() == null) return;
        for (GroupMember member : response.getModifiedMembers()) {
            if ("remove".equalsIgnoreCase(member.action) || "delete".equalsIgnoreCase(member.action)) {
                removeMember(response.getGroupUid(), member.uid);
            } else {
                groupMembersRepository.addOrUpdateMember(response.getGroupUid(), member.uid, member.alias, member.name, member.permission);
            }
        }
    }

    /** The requester left the group. */
    public void handleLeaveGroupNotification(BaseCciResponse response, String guid) {
        removeMember(response.getGroupUid(), response.getRequesterUid());
    }

    /** The group's whole member list, as the gateway holds it. */
    public void handleListMembersResponse(ListMembersCciResponse response, String guid) {
        ((CciRequestRepositoryImpl) cciRequestRepository).deleteRequest(response.getRequestId());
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
                syncGroup(group);
            }
        }
    }

    private DbContact groupContact(AddGroupCciResponse response) {
        if (response.getGroupUid() == null) return null;
        ContactRepositoryImpl contacts = (ContactRepositoryImpl) contactRepository;
        DbContact group = contacts.getContactByUid(response.getGroupUid());
        if (group == null) {
            group = contacts.createContact(response.getGroupUid(), response.getGroupAlias(), response.getGroupName(), 1 | 32,
                    CsgContactOrigin.LOCAL_CREATION);
        }
        if (response.getGroupDirection() != null) {
            group.contactDirection = response.getGroupDirection();
            contacts.updateContact(group);
        }
        return group;
    }

    private void replaceMembers(String groupUid, GroupMember[] members) {
        if (members == null) return;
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
        DbGroupMember member = groupMembersRepository.findMember(groupUid, memberUid);
        if (member != null) {
            groupMembersRepository.deleteMember(member);
        }
    }
}
