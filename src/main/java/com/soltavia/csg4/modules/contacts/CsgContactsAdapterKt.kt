/*
 * Provides the diff callback for the contacts adapter: rows match by id, and a matched row is
 * rebound when any field differs.
 */
@file:JvmName("CsgContactsAdapterKt")

package com.soltavia.csg4.modules.contacts

import androidx.recyclerview.widget.DiffUtil

val ITEM_CALLBACK = object: DiffUtil.ItemCallback<CsgContactItem>() {
    override fun areItemsTheSame(oldItem: CsgContactItem, newItem: CsgContactItem): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: CsgContactItem, newItem: CsgContactItem): Boolean {
        // Uses CsgContactItem.equals, which compares avatar key bytes by content.
        return oldItem == newItem
    }
}
