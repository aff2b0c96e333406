/*
 * Binds paged call records to list rows. Each row is inflated from csg_call_history_item and
 * wrapped in a CsgCallHistoryViewHolder, which also receives the three callbacks given to the
 * constructor. Paging supplies records through getItem. A null item is a row whose page is not
 * loaded yet, so that row is cleared instead of keeping whatever a recycled holder last showed.
 * Row identity and change detection come from diffCallback.
 */
package com.soltavia.csg4.modules.call_history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.setSafeClickListener
import com.soltavia.csg4.services.call.CsgCallDirection
import com.soltavia.csg4.services.call.CsgCallRecord
import com.soltavia.csg4.services.call.CsgDisconnectCause
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils
import unnamed.CallRecordClickListener

/**
 * The adapter never calls the three callbacks itself. It only passes them to every view holder it
 * creates, which fire them with a Long, a String or the whole record.
 */
class CsgCallHistoryAdapter(val profileListener: (Long) -> Unit, val callListener: (String) -> Unit, val longClickListener: (CsgCallRecord)->Unit)
    : PagedListAdapter<CsgCallRecord, RecyclerView.ViewHolder>(diffCallback) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CsgCallHistoryViewHolder

        // With placeholders enabled, getItem returns null for positions whose page has not been
        // fetched, and asking for it prompts paging to load that range.
        val callRecord = getItem(position)

        if (callRecord != null) {
            // The subtitle reads as the status text, then " - ", then the timestamp formatted with
            // the R.string.date_format pattern.
            val status = viewHolder.conversationOperations.statusText(callRecord.status)

            viewHolder.contentView.text = "$status - ${CsgUtils.formatDate(callRecord.timestamp, R.string.date_format)}"

            // Adding the attributes to each item
            viewHolder.nameView.text = callRecord.name
            // The background colour is set before the image request starts, so a recycled row
            // never shows the previous record's avatar while the new load is pending.
            viewHolder.pictureView.setImageResource(R.color.profile_picture_background)
            viewHolder.pictureLetter.text = Utils.getFirstLetter(callRecord.name)
            ViewGroupUtilsApi14.a(
                    ViewGroupUtilsApi14.a(Glide.with(viewHolder.rootView), callRecord.avatarUri, callRecord.avatarKeyMaterial),
                    viewHolder.pictureLetter)
                    .into(viewHolder.pictureView)

            // Every direction other than INCOMING gets the outgoing icon.
            val icon = if (callRecord.direction == CsgCallDirection.INCOMING) R.drawable.ic_call_received
                       else R.drawable.ic_call_made
            viewHolder.directionIcon.setImageDrawable(MainApplication.appContext.getDrawable(icon))

            // Only a timeout disconnect turns the name red. Every other status sets it back to
            // black, which a recycled row needs after showing a timed-out call.
            val colorId = if (callRecord.status == CsgDisconnectCause.CALL_DISCONNECT_TIMEOUT) R.color.prireto_red else R.color.black
            viewHolder.nameView.setTextColor(MainApplication.appContext.getColor(colorId))

            // Listeners are rebuilt on every bind so they capture this position's record and not
            // one from an earlier bind of the same holder.
            viewHolder.recordLayout.setSafeClickListener(CsgCallHistoryViewHolder.CallClickHandler(viewHolder, callRecord))

            // The picture and the letter get separate listener instances that differ only in the
            // first argument.
            viewHolder.pictureView.setOnClickListener (CallRecordClickListener(0, viewHolder, callRecord))

            viewHolder.pictureLetter.setOnClickListener(CallRecordClickListener(1, viewHolder, callRecord))

            viewHolder.recordLayout.setOnLongClickListener(CsgCallHistoryViewHolder.LongClickHandler(viewHolder, callRecord))

        } else {
            // Clear the attributes
            Glide.with(viewHolder.rootView).clear(viewHolder.pictureView)
            // Everything set in the loaded branch is reset here, so a placeholder row shows no
            // stale name, date, avatar or direction.
            viewHolder.pictureView.setImageResource(R.color.profile_picture_background)
            viewHolder.pictureLetter.visibility = View.INVISIBLE
            viewHolder.pictureLetter.text = ""
            viewHolder.directionIcon.setImageDrawable(MainApplication.appContext.getDrawable(R.drawable.ic_call_made))
            viewHolder.contentView.text = ""
            viewHolder.nameView.text = ""
            // Clearing the listeners stops a tap or long press on an unloaded row from acting on a
            // record this holder showed before.
            viewHolder.recordLayout.setOnClickListener(null)
            viewHolder.recordLayout.setOnLongClickListener(null)
            viewHolder.pictureView.setOnClickListener(null)
            viewHolder.pictureLetter.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.csg_call_history_item, parent, false)
        return CsgCallHistoryViewHolder(v, profileListener, callListener, longClickListener)
    }
}
