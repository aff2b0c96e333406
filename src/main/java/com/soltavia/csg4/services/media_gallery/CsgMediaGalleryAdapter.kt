/*
 * Feeds a read-only grid of thumbnails whose content is swapped as a whole through updateList
 * rather than edited in place. Taps on the thumbnail and on the video marker go to listener
 * objects. The callback passed in goes to every view holder this adapter creates.
 */
package com.soltavia.csg4.services.media_gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.prireto.sc3.modules.messaging.MessageType
import unnamed.MediaGalleryAttachmentClickListener

class CsgMediaGalleryAdapter(
        private var attachments: List<CsgAttachment>,
        private val clickListener: (attachment: CsgAttachment) -> Unit
) : RecyclerView.Adapter<CsgMediaGalleryViewHolder>() {

    /**
     * This is set in init, before any observer is attached, so attachment ids must be unique
     * within each list passed in.
     */
    init {
        this.setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return attachments[position].id
    }

    override fun onBindViewHolder(holder: CsgMediaGalleryViewHolder, position: Int) {
        val item = attachments[position]

        holder.thumbnail.setOnClickListener(MediaGalleryAttachmentClickListener(0, holder, item))

        holder.videoIcon.setOnClickListener(MediaGalleryAttachmentClickListener(1, holder, item))

        // The marker is visible only for VIDEO items, but its listener is bound on every row.
        holder.videoIcon.visibility = if (item.attachmentType == MessageType.VIDEO) View.VISIBLE else View.INVISIBLE

        ViewGroupUtilsApi14.a(Glide.with(holder.root)
                .load(item.thumbnail)
                .placeholder(R.drawable.thumbnail_placeholder))
                .into(holder.thumbnail)
    }

    /**
     * A list that differs from the current one replaces it, so a newly downloaded item shows as a
     * deleted one goes.
     */
    fun updateList(newList: List<CsgAttachment>) {
        // List equality compares elements in order. A fresh list holding equal items in the same
        // order therefore triggers no redraw.
        if (this.attachments != newList) {
            this.attachments = newList
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CsgMediaGalleryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.csg_media_gallery_item, parent, false)
        return CsgMediaGalleryViewHolder(itemView, clickListener)
    }

    override fun getItemCount(): Int {
        return attachments.size
    }

}
