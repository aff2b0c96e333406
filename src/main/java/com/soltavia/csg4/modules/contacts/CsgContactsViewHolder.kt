/*
 * Keeps the views of one contact row, looked up once by id when the holder is built, together with
 * the five listeners received from the adapter. BindClick is a function object tied to one holder
 * and one item. Invoking it ignores the view and sends the item's uid to the holder's call
 * listener.
 */
package com.soltavia.csg4.modules.contacts

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.RoundedImageView
import com.prireto.sc3.R

class CsgContactsViewHolder(
    view: View,
    @JvmField val profileListener: (Long) -> Unit,
    @JvmField val conversationListener: (Long) -> Unit,
    @JvmField val itemLongClickListener: (CsgContactItem) -> Unit,
    @JvmField val callListener: (String) -> Unit,
    @JvmField val infoListener: (CsgContactItem) -> Unit
) :
    RecyclerView.ViewHolder(view) {

    val rootView: View = view
    /**
     * Each lookup assigns a platform type to a non-null property, so a row layout without one of
     * these ids fails when the holder is created.
     */
    val headerLayout: LinearLayout = itemView.findViewById(R.id.header_layout)
    val headerText: TextView = itemView.findViewById(R.id.header_text)
    val contactLayout: FrameLayout = itemView.findViewById(R.id.contact_layout)
    val picture: RoundedImageView = itemView.findViewById(R.id.picture)
    val letter: TextView = itemView.findViewById(R.id.letter)
    val displayName: TextView = itemView.findViewById(R.id.display_name)
    val alias: TextView = itemView.findViewById(R.id.alias)
    val pictureLayout: FrameLayout = itemView.findViewById(R.id.picture_layout)
    val inactiveLayout: LinearLayout = itemView.findViewById(R.id.inactive_layout)
    val inactiveIcon: ImageView = itemView.findViewById(R.id.inactive_icon)
    val callButton: ImageView = itemView.findViewById(R.id.call_button)

    /**
     * A click handler bound to one holder and one item, passing that item's uid to the call
     * listener.
     */
    class BindClick(private val holder: CsgContactsViewHolder, private val item: CsgContactItem) :
        (View) -> Unit {
        override fun invoke(view: View) {
            // The uid is passed as the String the call listener expects.
            holder.callListener.invoke(item.uid)
        }

    }

}
