package com.prireto.sc3.modules.group_profile.service

import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.services.group.CsgGroupCreationEvent

/**
 * The groups the user is in: their members as stored, and the changes asked of the group gateway.
 */
interface CsgGroupService {
    /** Member list changes, keyed by kind; the value is the group's uid. */
    val events: CsgEventDispatcher<CsgGroupMemberListEvent, String>

    /** The contacts list, told how a group creation goes. */
    var contactsPresenter: ((CsgGroupCreationEvent) -> Unit)?

    fun notifyGroupMemberListChanged(groupUid: String?, event: CsgGroupMemberListEvent)

    /** The member uid of group groupUid, or null when it is not a member. */
    fun getGroupMember(groupUid: String?, uid: String): CsgGroupMemberDTO?

    /** The members (permission above 0) ordered by name; limit 0 takes all. */
    fun getMembers(groupUid: String, offset: Int = 0, limit: Int = 0): List<CsgGroupMemberDTO>

    /** Asks the gateway to add the contacts of these uids. */
    fun addMembers(groupUid: String, uids: List<CharSequence>)

    /** Adds every member that is not yet a contact to the contacts. */
    fun addAllMembers(groupUid: String)

    /** Asks the gateway to take the user out of the group. */
    fun leaveGroup(groupUid: String)
}
