/*
 * Sets member data on every message in a conversation list by looking up its member uid. An
 * unknown uid gets the fallback member, except on notification messages, which get null.
 */
package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgNotificationMessageDTO

/**
 * This class populates all the DTOs with the appropriate Members data.
 */
class CsgPopulateMemberDataExtension (): CsgListExtension<CsgConversationItem> {
    var fallbackMember: CsgGroupMemberData? = null
    var membersById: Map<String, CsgGroupMemberData>? = null

    override fun modifyList(currentList: MutableList<CsgConversationItem>) {
        // Both fields must be set first. Until then the list is left as it is, and items keep any
        // member data they already had.
        if (fallbackMember == null || membersById == null) return
        currentList.forEachIndexed { _, item ->
            if(item is CsgMessage) {
                item.groupMemberData = membersById!![item.groupMemberUid] ?: if (item is CsgNotificationMessageDTO) null else fallbackMember
            }
        }
    }
}
