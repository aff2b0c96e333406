/*
 * Holds one conversation row's three click callbacks and its child views, each looked up once when
 * the holder is built so binding needs no further searches of the row.
 */
package com.soltavia.csg4.modules.conversations

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.RoundedImageView
import com.prireto.sc3.R

class CsgConversationsViewHolder(@JvmField val profileListener: (Long) -> Unit,
                                 @JvmField val conversationListener: (Long) -> Unit,
                                 @JvmField val itemLongClickListener: (Long) -> Unit,
                                 view: View): RecyclerView.ViewHolder(view) {

    /**
     * rootView is the same view passed to the base class, which also keeps it as itemView.
     */
    val rootView = view
    val conversationLayout: FrameLayout = itemView.findViewById(R.id.conversation_layout)
    val picture: RoundedImageView = itemView.findViewById(R.id.picture)
    val muted: ImageView = itemView.findViewById(R.id.muted)
    val letter: TextView = itemView.findViewById(R.id.letter)
    val displayName: TextView = itemView.findViewById(R.id.display_name)
    val preview: TextView = itemView.findViewById(R.id.preview)
    val counter: TextView = itemView.findViewById(R.id.counter)
    val timestamp: TextView = itemView.findViewById(R.id.timestamp)
    val counterLayout: FrameLayout = itemView.findViewById(R.id.counter_layout)
    val pictureLayout: FrameLayout = itemView.findViewById(R.id.picture_layout)
    val inactiveLayout: FrameLayout = itemView.findViewById(R.id.inactive_layout)
}
