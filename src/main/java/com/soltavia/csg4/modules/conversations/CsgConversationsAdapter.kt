package com.soltavia.csg4.modules.conversations

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.conversation.CsgConversation
import com.soltavia.csg4.utils.CsgUtils
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils
import unnamed.ConversationClickListener
import unnamed.ConversationLongClickListener

/**
 * Paged list of conversations; the three callbacks each take a Long and are passed to every view
 * holder.
 */
class CsgConversationsAdapter(
        private val profileListener: (Long) -> Unit,
        private val conversationListener: (Long) -> Unit,
        private val itemLongClickListener: (Long) -> Unit) : PagedListAdapter<CsgConversation, RecyclerView.ViewHolder>(diffCallback) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates CsgConversationsViewHolder, so this cast holds.
        val viewHolder = holder as CsgConversationsViewHolder
        val item = getItem(position)
        // getItem is null for rows the paged list has not loaded yet; the else branch resets every
        // field so a recycled holder shows no stale data.
        if (item != null) {
            val isInactive = SafeParcelWriter.i(item.contactStatus) || SafeParcelWriter.h(item.contactStatus)
            if (isInactive) {
                viewHolder.inactiveLayout.visibility = View.VISIBLE
                viewHolder.displayName.setTextColor(MainApplication.appContext.getColor(R.color.darker_grey))
            } else {
                viewHolder.inactiveLayout.visibility = View.INVISIBLE
                viewHolder.displayName.setTextColor(MainApplication.appContext.getColor(R.color.black))
            }

            viewHolder.displayName.text = item.displayName
            val unreadMsg = item.unreadMsg
            // Counts 0 to 99 are shown as numbers; 100 or more, e.g. 150, shows the
            // ninety_nine_plus string.
            viewHolder.counter.text = if (unreadMsg < 100) {
                unreadMsg.toString()
            } else {
                MainApplication.appContext.getText(R.string.ninety_nine_plus)
            }
            viewHolder.timestamp.text = CsgUtils.formatDate(item.timestamp, R.string.day_month_format)
            viewHolder.preview.text = item.preview ?: ""
            viewHolder.muted.visibility = if (item.isMuted) View.VISIBLE else View.INVISIBLE
            viewHolder.counterLayout.visibility = if (item.unreadMsg > 0) View.VISIBLE else View.INVISIBLE
            // Reset before the Glide load so a recycled row does not keep the previous avatar
            // while loading.
            viewHolder.picture.setImageResource(R.color.profile_picture_background)
            viewHolder.letter.text = Utils.getFirstLetter(item.displayName)
            val manager: RequestManager = Glide.with(viewHolder.rootView)
            val builder: RequestBuilder<Drawable> = ViewGroupUtilsApi14.a(manager, item.avatarUri, item.avatarKeyMaterial)
            ViewGroupUtilsApi14.a(builder, viewHolder.letter).into(viewHolder.picture)

            // Listeners are rebound on every bind because holders are reused for other items.
            viewHolder.conversationLayout.setOnClickListener(ConversationClickListener(0, viewHolder, item))
            viewHolder.conversationLayout.setOnLongClickListener(ConversationLongClickListener(0, viewHolder, item))
            viewHolder.inactiveLayout.setOnClickListener(ConversationClickListener(1, viewHolder, item))
            viewHolder.inactiveLayout.setOnLongClickListener(ConversationLongClickListener(1, viewHolder, item))
            viewHolder.pictureLayout.setOnClickListener(ConversationClickListener(2, viewHolder, item))
        } else {
            // Clears any pending Glide load so a late result cannot land on an unloaded row.
            Glide.with(viewHolder.rootView).clear(viewHolder.picture)
            viewHolder.picture.setImageResource(R.color.profile_picture_background)
            viewHolder.letter.visibility = View.INVISIBLE
            viewHolder.letter.text = ""
            viewHolder.inactiveLayout.visibility = View.INVISIBLE
            viewHolder.muted.visibility = View.INVISIBLE
            viewHolder.counterLayout.visibility = View.INVISIBLE
            viewHolder.displayName.text = ""
            viewHolder.counter.text = ""
            viewHolder.timestamp.text = ""
            viewHolder.preview.text = ""
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.csg_conversation_item, parent, false)
        return CsgConversationsViewHolder(profileListener, conversationListener, itemLongClickListener, view)
    }
}
