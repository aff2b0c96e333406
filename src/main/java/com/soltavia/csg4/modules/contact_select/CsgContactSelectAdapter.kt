/*
 * Binds CsgContactSelect items to rows showing name, alias, a photo or first-letter placeholder,
 * and a selected marker. Tapping the row goes through the holder to onSelect, and tapping the
 * selected overlay goes to onDeselect. contacts is a public var that the activity replaces
 * directly before calling notifyDataSetChanged.
 */
package com.soltavia.csg4.modules.contact_select

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.utils.Utils
import androidx.transition.ViewGroupUtilsApi14

class CsgContactSelectAdapter(
    var contacts: List<CsgContactSelect>,
    private val onSelect: (CsgContactSelect) -> Unit,
    private val onDeselect: (CsgContactSelect) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids come from contactId, so each contact in the list needs a distinct id for
        // RecyclerView to track its row.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = contacts[position].contactId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CsgContactSelectViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.csg_contact_select_item, parent, false),
            onSelect,
            onDeselect
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as CsgContactSelectViewHolder) {
            val contact = contacts[position]
            nameView.text = contact.displayName
            aliasView.text = contact.alias
            // Resets the image first, so a recycled row does not briefly show the previous
            // contact's photo while the new one loads.
            photoView.setImageResource(R.color.profile_picture_background)
            letterView.text = Utils.getFirstLetter(contact.displayName)
            ViewGroupUtilsApi14.a(
                ViewGroupUtilsApi14.a(Glide.with(containerView), contact.photo, contact.photoKey),
                letterView
            ).into(photoView)
            // The listeners are set on every bind and capture this contact, so a recycled holder
            // always reports the contact it currently shows.
            rowLayout.setOnClickListener { (holder as CsgContactSelectViewHolder).onSelectClicked(contact) }
            selectedLayout.setOnClickListener { (holder as CsgContactSelectViewHolder).onDeselectClicked(contact) }
            (holder as CsgContactSelectViewHolder).selectedLayout.visibility = if (contact.selected) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun getItemCount(): Int = contacts.size
}
