package com.soltavia.csg4.modules.messaging

import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgDateTagDTO
import com.soltavia.csg4.utils.CsgUtils

/**
 * The extension responsible to add date tags in the chain of messages
 * so that they are segregated in the chat
 */
class CsgDateTagExtension: CsgListExtension<CsgConversationItem> {

    override fun modifyList(currentList: MutableList<CsgConversationItem>) {

        // tmp.first() would throw on an empty list.
        if (currentList.isEmpty()) {
            return
        }

        // Tags go before each day's first item in reversed order. Reversing back puts them after
        // the day's items, e.g. [b2, b1, a1] becomes [b2, b1, tag b, a1, tag a].
        val tmp = currentList.asReversed()
        val newList = ArrayList<CsgConversationItem>()
        val date = tmp.first().timestampCreated
        newList.add(CsgDateTagDTO(date, date))

        tmp.forEachIndexed { index, current ->
            // The first items should be appended
            if (index == 0) {
                newList.add(current)
            } else {
                val previousMessage = tmp[index - 1]
                if (!CsgUtils.isSameDay(previousMessage.timestampCreated, current.timestampCreated)) {
                    newList.add(CsgDateTagDTO(current.timestampCreated, current.timestampCreated))
                }
                newList.add(current)
            }
        }
        // tmp is a view of currentList, so it is cleared only after newList is built.
        currentList.clear()
        currentList.addAll(newList.asReversed())
    }

}
