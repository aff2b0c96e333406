/*
 * Shows attachments as rows with a file-type icon and filename, and lets the user pick rows for
 * bulk actions. Selection state is not kept here but in the gallery activity's selectedItems. This
 * adapter reads that set on every bind and edits it on long press and in deselectItem, while the
 * activity switches selection mode on and off. Deletions come back through removeItems, which
 * edits the list the owner passed in.
 */
package com.soltavia.csg4.services.media_gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgGenericFileType
import com.soltavia.csg4.open
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.MainApplication
import unnamed.MediaItemClickListener

class CsgGenericAdapter(
        private val attachments: MutableList<CsgAttachment>,
        val fragment: Fragment,
        private val layoutResId: Int)
    : RecyclerView.Adapter<CsgGenericAdapter.ViewHolder>() {

    /**
     * This runs in init, before any observer is registered, because RecyclerView refuses to change
     * stable-id mode after that. getItemId then needs attachment ids that are unique within the
     * list.
     */
    init {
        this.setHasStableIds(true)
    }

    /**
     * This is read once at construction, so the adapter must be created while the gallery activity
     * is current, or the cast throws.
     */
    val activity = MainApplication.currentActivity as CsgMediaGalleryActivity

    override fun getItemId(position: Int) = attachments[position].id

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = attachments[position]
        holder.titleView.text = item.filename
        // Both branches set visibility and background because holders are recycled. Without the
        // else, a row reused for an unselected item would keep the previous item's highlight.
        if (activity.selectedItems.contains(item)) {
            holder.selectionFrame.visibility = View.VISIBLE
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(fragment.context!!, R.color.lighter_grey))
        } else {
            holder.selectionFrame.visibility = View.INVISIBLE
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(fragment.context!!, R.color.background_colour))
        }
        holder.rowLayout.setOnClickListener(MediaItemClickListener(0, this, item, holder))
        // The listener returns true to consume the long press, so the row's click listener does
        // not also fire. Once selection mode is on, a long press changes nothing.
        holder.rowLayout.setOnLongClickListener {
            if (!activity.isSelectionMode()) {
                holder.selectionFrame.visibility = View.VISIBLE
                holder.rowLayout.setBackgroundColor(ContextCompat.getColor(fragment.context!!, R.color.lighter_grey))
                activity.selectedItems.add(item)
                activity.enterSelectionMode()
            }
            true
        }
        holder.selectionFrame.setOnClickListener(MediaItemClickListener(1, this, item, holder))
        // CsgGenericFileType picks the icon from the filename alone, not from the file's content.
        holder.thumbnailView.setImageResource(CsgGenericFileType.fromFileName(item.filename).fileMimeTypeImage)
    }

    fun deselectItem(item: CsgAttachment, holder: ViewHolder) {
        holder.selectionFrame.visibility = View.INVISIBLE
        holder.rowLayout.setBackgroundColor(ContextCompat.getColor(fragment.context!!, R.color.background_colour))
        activity.selectedItems.remove(item)
        // Dropping the last selected item leaves selection mode. Otherwise the toolbar shows the
        // remaining count, so deselecting one of three items reads "2 selected".
        if (activity.selectedItems.isEmpty()) {
            activity.exitSelectionMode()
        } else {
            activity.createToolbar()!!.title = "${activity.selectedItems.size} selected"
        }
    }

    fun removeItems(selectedList: List<CsgAttachment>) {
        // Items that are not in the list are skipped. A full refresh is used because several
        // positions may shift at once.
        selectedList.forEach {
            attachments.remove(it)
        }
        notifyDataSetChanged()
    }

    /** Shows the attachment: in the app's viewer or player, or in another app. */
    fun open(item: CsgAttachment) = CsgMediaUtils.mediaOperations.open(item, activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = attachments.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById(R.id.csg_generic_image)
        val titleView: TextView = itemView.findViewById(R.id.csg_generic_title)
        val rowLayout: RelativeLayout = itemView.findViewById(R.id.cgs_generic_layout)
        val selectionFrame: FrameLayout = itemView.findViewById(R.id.hide_chat_layout)
    }

}
