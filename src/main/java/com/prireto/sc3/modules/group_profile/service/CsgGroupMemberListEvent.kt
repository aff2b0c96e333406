/*
 * Names the three kinds of change to a group's member list.
 */
package com.prireto.sc3.modules.group_profile.service

enum class CsgGroupMemberListEvent {
    GROUP_MEMBER_ADDED,
    GROUP_MEMBER_REMOVED,
    GROUP_MEMBER_UPDATED,
}
