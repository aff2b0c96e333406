/*
 * Holds the views of one contact picker row, looked up once by id when the holder is built, and
 * passes a selection or deselection to the two callbacks it is given; the holder keeps no contact
 * and fills none of the views itself.
 */
package com.soltavia.csg4.modules.contact_select

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.makeramen.RoundedImageView

/**
 * A picker row: a tap on the row selects its contact, a tap on the selection mark deselects it.
 */
class CsgContactSelectViewHolder(
    view: View,
    @JvmField val primaryClickListener: (CsgContactSelect) -> Unit,
    @JvmField val secondaryClickListener: (CsgContactSelect) -> Unit
) : RecyclerView.ViewHolder(view) {

    /**
     * Every id below must be in the row layout; if one is missing, findViewById gives null and
     * assigning it to a non-null property throws while the holder is built.
     */
    val containerView: View = view
    val rowLayout: View = view.findViewById(R.id.row_layout)
    val selectedLayout: View = view.findViewById(R.id.selected_layout)
    val photoView: RoundedImageView = view.findViewById(R.id.picture)
    val letterView: TextView = view.findViewById(R.id.letter)
    val nameView: TextView = view.findViewById(R.id.display_name)
    val aliasView: TextView = view.findViewById(R.id.alias)

    /**
     * The caller passes the contact bound to this row, since the holder does not remember it.
     */
    fun onSelectClicked(contact: CsgContactSelect) = primaryClickListener(contact)

    fun onDeselectClicked(contact: CsgContactSelect) = secondaryClickListener(contact)
}
