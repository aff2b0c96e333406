package com.prireto.sc3.modules.group_profile.service

/**
 * The group service: the member the storage tells of a changed member list.
 */
interface CsgGroupService {
    fun notifyGroupMemberListChanged(groupUid: String?, event: CsgGroupMemberListEvent)
}
