/*
 * Holds the views of one media gallery cell and a long-press handler that starts multi-selection.
 * The views are looked up once, and the current activity is cast to the gallery activity when the
 * holder is built. On a long press outside selection mode, the listener shows the overlay, adds
 * the attachment to the activity's selected items, then turns on selection mode.
 */
package com.soltavia.csg4.services.media_gallery

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R

class CsgMediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val root = view
    val thumbnail = itemView.findViewById<ImageView>(R.id.csg_media_gallery_item)
    val videoIcon = itemView.findViewById<ImageView>(R.id.csg_media_video)
    val mediaLayout = itemView.findViewById<LinearLayout>(R.id.csg_media_layout)
    val selection = itemView.findViewById<FrameLayout>(R.id.hide_chat_layout)
    /**
     * The cast runs at construction, so a holder must be created while the gallery activity is
     * current, or the cast fails.
     */
    val activity = MainApplication.currentActivity as CsgMediaGalleryActivity

    class BindLongClickListener(private val holder: CsgMediaViewHolder, private val attachment: CsgAttachment) : View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            // Only the first long press acts; once selection mode is on, later long presses change
            // nothing here.
            if (!holder.activity.isSelectionMode()) {
                holder.selection.visibility = View.VISIBLE
                holder.activity.selectedItems.add(attachment)
                // The attachment is added before the mode switch, so selection mode starts with
                // one item already selected.
                holder.activity.enterSelectionMode()
            }
            // Returning true in either case consumes the long press, so no ordinary click follows
            // it.
            return true
        }
    }
}
