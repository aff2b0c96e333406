package com.soltavia.csg4.services.media_gallery

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.attachment.CsgAttachment

/** A picture of a profile's media strip; a tap on it hands its attachment to attachmentClickListener. */
class CsgMediaGalleryViewHolder(
        view: View,
        @JvmField val attachmentClickListener: (attachment: CsgAttachment) -> Unit
) : RecyclerView.ViewHolder(view) {
    val root = view
    val thumbnail: ImageView = view.findViewById(R.id.csg_media_gallery_item)
    val videoIcon: ImageView = view.findViewById(R.id.csg_media_video)
}
