/*
 * Handles taps on a media gallery item in one of two modes set at construction. Both modes change
 * the holder activity's selected items and its toolbar title. Mode 1 deselects the attachment and
 * leaves selection mode once nothing is left selected. Any other mode selects the attachment while
 * in selection mode, and otherwise saves it.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.media_gallery.CsgMediaViewHolder
import com.soltavia.csg4.utils.CsgMediaUtils

class MediaSelectionClickListener(
    private val mode: Int,
    private val holder: Any,
    private val attachment: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            1 -> {
                val holder = holder as CsgMediaViewHolder
                val attachment = attachment as CsgAttachment
                // The mark is hidden and the item removed before the emptiness check. The count
                // title is only written while items remain, so removing one of three shows "2
                // selected".
                holder.selection.visibility = View.INVISIBLE
                holder.activity.selectedItems.remove(attachment)
                if (holder.activity.selectedItems.isEmpty()) {
                    holder.activity.exitSelectionMode()
                } else {
                    holder.activity.createToolbar().title = "${holder.activity.selectedItems.size} selected"
                }
            }
            else -> {
                val holder = holder as CsgMediaViewHolder
                val attachment = attachment as CsgAttachment
                // Outside selection mode, a tap saves the attachment straight away.
                if (holder.activity.isSelectionMode()) {
                    // The title is set after the add, so it counts the new item. For example, the
                    // first selection shows "1 selected".
                    holder.selection.visibility = View.VISIBLE
                    holder.activity.selectedItems.add(attachment)
                    holder.activity.createToolbar().title = "${holder.activity.selectedItems.size} selected"
                } else {
                    CsgMediaUtils.saveAttachment(attachment, holder.activity)
                }
            }
        }
    }
}
