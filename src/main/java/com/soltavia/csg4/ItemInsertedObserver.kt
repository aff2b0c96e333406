/*
 * Forwards only the start position of each inserted range to the callback; the item count and
 * other change kinds are ignored.
 */
package com.soltavia.csg4

import androidx.recyclerview.widget.RecyclerView

class ItemInsertedObserver(private val function: (position: Int) -> Unit) :
    RecyclerView.AdapterDataObserver() {
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        function(positionStart)
    }
}
