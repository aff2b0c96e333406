/*
 * Answers member queries by reading stored group members from the database with
 * CsgGroupMemberLoader. Member changes become EditMembersCciRequest objects, which are first
 * stored in the CCI request repository and then sent to the group contact through the
 * conversations agent. Leaving uses that same path with the user's own entry at permission 0, then
 * records a leaving notification. Listeners on events hear of member list changes only when
 * notifyGroupMemberListChanged is called, and no method of this class calls it.
 */
package com.prireto.sc3.modules.group_profile.service

import com.prireto.sc3.conversations.requests.SendCciGatewayRequest
import com.prireto.sc3.groups.GroupManager
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest
import com.prireto.sc3.groups.cci.requests.GroupMember
import com.prireto.sc3.groups.cci.responses.GroupInfoCciResponse
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.webservices.NetworkFunctions
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.group.CsgGroupCreationEvent
import com.soltavia.csg4.services.group.profile.CsgGroupMemberLoader
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.UUID

/**
 * Members come from the stored group members (CsgGroupMemberLoader); changes go to the group
 * gateway as CCI requests through the group manager, and come back as its notifications.
 */
class CsgGroupServiceImpl : CsgGroupService, KoinComponent {
    /**
     * Koin's inject resolves these lazily, so each is looked up on first access rather than when
     * the service is built.
     */
    val storageAgent: StorageAgent by inject()
    val groupManager: GroupManager by inject()
    private val userDetails: CsgUserDetails by inject()

    override val events = CsgEventDispatcher<CsgGroupMemberListEvent, String>()
    override var contactsPresenter: ((CsgGroupCreationEvent) -> Unit)? = null

    override fun notifyGroupMemberListChanged(groupUid: String?, event: CsgGroupMemberListEvent) {
        // A null group uid dispatches nothing; otherwise the event goes out keyed by that uid.
        groupUid?.let { events.dispatch(event, it) }
    }

    /**
     * Always asks with filterByPermission set, so a uid that is no longer a member gives null, and
     * a null group uid gives null without any query.
     */
    override fun getGroupMember(groupUid: String?, uid: String) = groupUid?.let { getGroupMember(it, uid, true) }

    /** The member uid of groupId; with filterByPermission only while it is a member. */
    fun getGroupMember(groupId: String, uid: String, filterByPermission: Boolean): CsgGroupMemberDTO? =
        CsgGroupMemberLoader(storageAgent.daoSession.database, groupId, uid, filterByPermission, null, null)
            .queryAll().firstOrNull()

    override fun getMembers(groupUid: String, offset: Int, limit: Int) = getGroupMembers(groupUid, offset, limit)

    /**
     * A limit of 0 or below reaches the loader as -1. For example, getMembers(g) with its defaults
     * queries offset 0 with limit -1, the take-all case.
     */
    fun getGroupMembers(groupId: String, offset: Int, limit: Int): List<CsgGroupMemberDTO> =
        CsgGroupMemberLoader(storageAgent.daoSession.database, groupId, null, true, offset, if (limit > 0) limit else -1)
            .queryAll()

    override fun addMembers(groupUid: String, uids: List<CharSequence>) {
        val contactService = CsgProvider.contactService
        // Uids with no stored contact are dropped without notice, and each kept contact becomes a
        // GroupMember with its outgoing id and permission 4; when none remain, an empty array is
        // still sent.
        val members = uids.mapNotNull { contactService.getContact(it.toString()) }
            .map { GroupMember(it.uid, it.outgoingId, 4) }
        editMembers(groupUid, members.toTypedArray())
    }

    override fun addAllMembers(groupUid: String) {
        val contactRepository = storageAgent.contactRepository as ContactRepositoryImpl
        // The user's own uid and members already stored as contacts are skipped. Each remaining
        // member becomes a contact flagged 1, with its alias and no nickname.
        getGroupMembers(groupUid, 0, 0)
            .filter { it.uid != userDetails.uid && contactRepository.getContactByUid(it.uid) == null }
            .forEach { contactRepository.createContact(it.uid, it.alias, null) }
    }

    override fun leaveGroup(groupUid: String) {
        // Permission 0 takes the user out; the outgoing id comes from private storage rather than
        // a contact row.
        val self = GroupMember(userDetails.uid, PrivateStorage.getString(PrivateKey.USER_OUTGOING_ID), 0)
        editMembers(groupUid, arrayOf(self))
        // The notification is added only when the group contact exists, the same condition
        // editMembers needs before it sends anything.
        val group = (storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(groupUid) ?: return
        (groupManager as GroupManagerImpl).addNotification(group, DbEcsNotificationType.USER_LEAVING, userDetails.uid, UUID.randomUUID().toString())
    }

    /** Sends the members with their new permissions (0 takes one out) to the group. */
    private fun editMembers(groupUid: String, members: Array<GroupMember>) {
        val manager = groupManager as GroupManagerImpl
        // With no stored contact for groupUid, nothing is stored or sent.
        val group = (storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(groupUid) ?: return
        val request = EditMembersCciRequest(groupUid, members)
        (manager.cciRequestRepository as CciRequestRepositoryImpl).insertEditMembersRequest(request)
        CsgProvider.conversationsAgent.sendGatewayRequest(SendCciGatewayRequest(group, NetworkFunctions.gson, request))
    }

    /** The gateway's answer to GroupInfoCciRequest: the group's direction. */
    fun updateGroupInfo(response: GroupInfoCciResponse) {
        val contactRepository = storageAgent.contactRepository as ContactRepositoryImpl
        // A response for an unknown group is ignored; otherwise only the direction changes, and
        // updateContact writes the row and tells the contact service.
        val group = contactRepository.getContactByUid(response.suid) ?: return
        group.contactDirection = response.direction
        contactRepository.updateContact(group)
    }
}
