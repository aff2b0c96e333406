package com.soltavia.csg4

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14

/**
 * Listens to scroll events and reports the current ScrollPosition to the listener.
 */
class CsgScrollPositionListener(
    private val recyclerView: RecyclerView,
    private val layoutManager: LinearLayoutManager,
    private val listener: (ScrollPosition) -> Unit,
) : View.OnScrollChangeListener {
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
    ) {
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // Distance between the bottom of the list and the bottom of the first visible item
        val bottomPadding =
            recyclerView.findViewHolderForAdapterPosition(firstVisibleItem)?.let {
                // Both views are located with the same helper, so their y values are comparable.
                // For example, list 100 + 800 = 900 and item 850 + 100 = 950 give -50.
                val listBottom = ViewGroupUtilsApi14.a(recyclerView).y + recyclerView.height
                val itemBottom = ViewGroupUtilsApi14.a(it.itemView).y + it.itemView.height
                listBottom - itemBottom
            } ?: 0
        val scrollPosition = ScrollPosition(firstVisibleItem, bottomPadding, lastVisibleItem)

        listener(scrollPosition)
    }
}
