/*
 * Binds a grid of media thumbnails and hands tap, long-press and selection-marker handling to
 * listener objects. The selection marker mirrors the gallery activity's selectedItems, which it
 * reaches through each holder.
 */
package com.soltavia.csg4.services.media_gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.prireto.sc3.modules.messaging.MessageType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent
import org.koin.core.inject
import unnamed.MediaSelectionClickListener

/**
 * The list is shared with its owner, which removes deleted items from it.
 */
class CsgMediaAdapter(val attachments: MutableList<CsgAttachment>) : RecyclerView.Adapter<CsgMediaViewHolder>(), CoroutineScope, KoinComponent  {

    init {
        this.setHasStableIds(true)
    }

    private val dispatchers by inject<CsgDispatchers>()

    /**
     * This is built at construction, which resolves the injected dispatchers at once. Coroutines
     * launched in this scope run on the io dispatcher and share one Job, so cancelling that Job
     * cancels them all.
     */
    override val coroutineContext: CoroutineContext = dispatchers.io + Job()

    override fun getItemId(position: Int) = attachments[position].id

    override fun onBindViewHolder(holder: CsgMediaViewHolder, position: Int) {
        val item = attachments[position]

        // Listeners are set again on every bind, because a recycled holder would otherwise still
        // act on its previous item.
        holder.mediaLayout.setOnClickListener(MediaSelectionClickListener(0, holder, item))

        holder.mediaLayout.setOnLongClickListener(CsgMediaViewHolder.BindLongClickListener(holder, item))

        holder.selection.setOnClickListener(MediaSelectionClickListener(1, holder, item))
        holder.selection.visibility = if (holder.activity.selectedItems.contains(item)) View.VISIBLE else View.INVISIBLE

        // Only VIDEO attachments show the play marker. INVISIBLE rather than GONE keeps the cell
        // layout the same for every item.
        holder.videoIcon.visibility = if (item.attachmentType == MessageType.VIDEO) View.VISIBLE else View.INVISIBLE

        // Glide shows the placeholder until the stored thumbnail has loaded into the cell.
        ViewGroupUtilsApi14.a(Glide.with(holder.root)
                .load(item.thumbnail)
                .placeholder(R.drawable.thumbnail_placeholder))
                .into(holder.thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CsgMediaViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.csg_media_item, parent, false)
        return CsgMediaViewHolder(itemView)
    }

    override fun getItemCount() = attachments.size

}
