package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgNewMessageTagDTO

class CsgNewMessageTagExtension : CsgListExtension<CsgConversationItem> {
    /**
     * The unread position is captured only on the first apply, so later read-state changes never
     * move the tag.
     */
    private var initPending = true
    private var lastMessageId: Long? = null

    override fun modifyList(currentList: MutableList<CsgConversationItem>) {
        //Preparation: Fetch the last unread message from the loaded list
        if (initPending) {
            initPending = false
            lastMessageId = currentList.filterIsInstance<CsgMessage>().lastOrNull { !it.isRead }?.id
        }

        //Work: Check if lastMessageId exists in the list
        val newMessagesTagIdx = lastMessageId?.let { messageId ->
            currentList.find { it.id == messageId }?.let { currentList.indexOf(it) + 1 }
        }

        //Cleanup: Insert the message tag right after that message.
        if (newMessagesTagIdx != null) {
            // The index can equal the list size; a message in last place gets the tag appended
            // after it, copying its timestamps.
            currentList.add(newMessagesTagIdx, CsgNewMessageTagDTO(currentList[newMessagesTagIdx - 1].timestampCreated, currentList[newMessagesTagIdx - 1].timestampSent))
        }
    }
}
