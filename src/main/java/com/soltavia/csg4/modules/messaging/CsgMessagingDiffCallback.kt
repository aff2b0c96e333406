/*
 * Lets DiffUtil match conversation items by id, then compare matched items with equals to decide
 * whether they must be redrawn. The constructor takes the new list before the old one.
 */
package com.soltavia.csg4.modules.messaging

import androidx.recyclerview.widget.DiffUtil
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem

/**
 * Compares the old and new list for the conversation list.
 */
internal class CsgMessagingDiffCallback(
    val newList: List<CsgConversationItem>,
    val oldList: List<CsgConversationItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Equal ids mark the same row even when the content changed.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
