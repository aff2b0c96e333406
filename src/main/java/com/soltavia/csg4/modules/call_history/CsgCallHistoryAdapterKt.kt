/*
 * Tells the paged adapter how to diff call records. Rows with the same id are the same item, and a
 * matching row is rebound only when the two records are not equal.
 */
package com.soltavia.csg4.modules.call_history

import androidx.recyclerview.widget.DiffUtil
import com.soltavia.csg4.services.call.CsgCallRecord

val diffCallback = object : DiffUtil.ItemCallback<CsgCallRecord>() {
    override fun areItemsTheSame(oldItem: CsgCallRecord, newItem: CsgCallRecord): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: CsgCallRecord, newItem: CsgCallRecord): Boolean {
        return oldItem == newItem
    }

}
