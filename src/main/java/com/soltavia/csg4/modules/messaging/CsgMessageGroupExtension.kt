package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.services.messaging.dto.CsgCallMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgKeyExchangeMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgNotificationMessageDTO

/**
 * With strictGrouping, messages must also share groupMemberUid to be grouped.
 */
class CsgMessageGroupExtension(private val strictGrouping: Boolean): CsgListExtension<CsgConversationItem> {

    /**
     * Check if a chat message belongs to the same group as another message
     *
     * @param message The message to which the group needs to be compared
     * @param item The message to be compared
     * @return `true` or `false` depending on whether the messages are from the same group or not
     */
    fun isSameGroup(message: CsgMessage, item: CsgConversationItem?): Boolean {

        // A missing neighbour at the list edge, a non-message item such as a date tag, or a
        // notification always ends a group.
        return item?.let {

            if (it !is CsgMessage) {
                return false
            }

            if (it is CsgNotificationMessageDTO) {
                return false
            }

            var criteria = message.isIncoming == it.isIncoming

            if (this.strictGrouping) {
                criteria = criteria && message.groupMemberUid == it.groupMemberUid
            }

            criteria

        } ?: run {
            false
        }

    }

    /**
     * Adds visual hints marking the edges of the message groups
     */
    override fun modifyList(currentList: MutableList<CsgConversationItem>) {

        // Flags are set in place from the list as it stands, so any tag already between two
        // messages splits them.
        currentList.forEachIndexed { index, message ->

            val previousMessage = currentList.getOrNull(index - 1)
            val nextMessage = currentList.getOrNull(index + 1)

            if (message is CsgMessage) {
                // The tail marks the first message of a group, compared with the previous item;
                // key-exchange and call messages always get one.
                message.isShowBubbleTail = message is CsgKeyExchangeMessageDTO
                        || message is CsgCallMessageDTO
                        || (message !is CsgNotificationMessageDTO && !isSameGroup(
                    message,
                    previousMessage
                ))
                // The name marks the last message of a group, compared with the next item;
                // notifications never show it.
                message.isShowMemberName = !(message is CsgNotificationMessageDTO || isSameGroup(
                    message,
                    nextMessage
                ))
            }

        }

    }

}
