/*
 * Holds the views of one call-history row, looked up by id once from the item view, together with
 * three callbacks passed in by whoever creates the holder. The two nested handlers each pair a
 * holder with one record and forward a long click or a click to the holder's private callbacks, so
 * one handler instance can be attached per record. conversationOperations is resolved through Koin
 * on its first access.
 */
package com.soltavia.csg4.modules.call_history

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.CsgConversationOperations
import com.soltavia.csg4.services.call.CsgCallRecord
import com.makeramen.RoundedImageView
import com.prireto.sc3.R
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCallHistoryViewHolder(
    view: View,
    @JvmField val profileListener: (Long) -> Unit,
    private val callListener: (String) -> Unit,
    private val longClickListener: (CsgCallRecord) -> Unit
) : RecyclerView.ViewHolder(view), KoinComponent {

    val rootView = view
    val recordLayout: RelativeLayout = itemView.findViewById(R.id.call_record_layout)
    val pictureView: RoundedImageView = itemView.findViewById(R.id.call_picture)
    val pictureLetter: TextView = itemView.findViewById(R.id.call_picture_letter)
    val nameView: TextView = itemView.findViewById(R.id.call_name)
    val contentView: TextView = itemView.findViewById(R.id.call_content)
    val directionIcon: ImageView = itemView.findViewById(R.id.call_direction)
    /**
     * Lazy delegate, so nothing is injected until the property is first read.
     */
    val conversationOperations: CsgConversationOperations by inject()

    class LongClickHandler(
        private val holder: CsgCallHistoryViewHolder,
        private val record: CsgCallRecord
    ) : View.OnLongClickListener {

        override fun onLongClick(view: View): Boolean {
            holder.longClickListener(record)
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for it.
            return true
        }
    }

    class CallClickHandler(
        private val holder: CsgCallHistoryViewHolder,
        private val record: CsgCallRecord
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            // Only the record's contactUid is forwarded, not the record itself.
            holder.callListener(record.contactUid)
        }
    }
}
