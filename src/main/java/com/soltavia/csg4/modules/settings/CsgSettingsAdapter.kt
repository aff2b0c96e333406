/*
 * Shows a list of CsgSettingItem entries as separator rows or clickable button rows.
 * getItemViewType maps each item's subtype to a RowType ordinal. onCreateViewHolder uses that
 * ordinal to inflate the matching layout, and onBindViewHolder fills in only button rows. Each
 * button row sends its item to clickListener when tapped.
 */
package com.soltavia.csg4.modules.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.services.setting.CsgSettingItem
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R.id
import android.widget.ImageView
import android.widget.TextView

class CsgSettingsAdapter(
    val list: List<CsgSettingItem>,
    val clickListener: (item: CsgSettingItem.Button) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids require getItemId to give each item a distinct id. Duplicate ids would
        // confuse RecyclerView's tracking of rows.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return list[position].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type except BUTTON gets the separator layout.
        return if (viewType == RowType.BUTTON.ordinal) {
            ButtonViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.csg_settings_item, parent, false)
            )
        } else {
            SeparatorViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.csg_settings_item_separator, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        // This when has no else branch. Separator rows, and any holder and item pair that does not
        // match, are left unbound.
        when {
            holder is ButtonViewHolder && item is CsgSettingItem.Button -> {
                holder.cardView.setOnClickListener { clickListener(item) }
                holder.icon.setImageResource(item.iconRes)
                // The title is resolved through the application context, not the holder's own
                // context.
                holder.settingName.text = MainApplication.appContext.getString(item.titleRes)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal returned here is the viewType that onCreateViewHolder compares against.
        return when (list[position]) {
            is CsgSettingItem.Separator -> RowType.SEPARATOR.ordinal
            is CsgSettingItem.Button -> RowType.BUTTON.ordinal
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class SeparatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The view ids come from the com.prireto.sc3 R class, while the layouts are inflated from
         * the other R class.
         */
        val cardView: CardView = itemView.findViewById(id.card)
        val icon = itemView.findViewById<ImageView>(id.icon)
        val settingName = itemView.findViewById<TextView>(id.name)
    }
}
