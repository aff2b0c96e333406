package com.soltavia.csg4.modules.conversations

import androidx.recyclerview.widget.DiffUtil

import com.soltavia.csg4.services.conversation.CsgConversation

/**
 * Rows match by id; full equality then decides whether a matched row must be rebound.
 */
val diffCallback = object: DiffUtil.ItemCallback<CsgConversation>() {
    override fun areItemsTheSame(oldItem: CsgConversation, newItem: CsgConversation) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: CsgConversation, newItem: CsgConversation) = oldItem == newItem
}
