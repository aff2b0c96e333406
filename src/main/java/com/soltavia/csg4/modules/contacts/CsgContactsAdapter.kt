/*
 * Shows a paged list of contacts in a RecyclerView and sends taps on a row's parts to the lambdas
 * passed to the constructor. The paging diff in ITEM_CALLBACK decides which rows change.
 * onBindViewHolder then fills the row from the item, or blanks it when the paged list has not
 * loaded that position yet. Rows are recycled, so a bind must reset every view and listener an
 * earlier item set.
 */
package com.soltavia.csg4.modules.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.groups.GroupDirectionEnum
import com.prireto.sc3.utils.Utils

class CsgContactsAdapter(
    private val profileListener: (Long) -> Unit,
    private val conversationListener: (Long) -> Unit,
    private val itemLongClickListener: (CsgContactItem) -> Unit,
    private val callListener: (String) -> Unit,
    private val infoListener: (CsgContactItem) -> Unit
) : PagedListAdapter<CsgContactItem, RecyclerView.ViewHolder>(ITEM_CALLBACK) {


    /**
     * Every row uses the same layout; viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val layout = layoutInflater.inflate(R.layout.csg_contact_item, parent, false)
        return CsgContactsViewHolder(layout, profileListener, conversationListener, itemLongClickListener, callListener, infoListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder is the only source of holders.
        val contactHolder = holder as CsgContactsViewHolder
        // PagedListAdapter returns null for positions whose page has not loaded yet.
        val item = getItem(position)
        if (item != null) {
            // The section header shows only on the first favorite or the first non-favorite row.
            contactHolder.headerLayout.visibility =
                ViewGroupUtilsApi14.c(item.isFirstFavorite || item.isFirstNonFavorite)
            // The header reads Favorites for the first favorite and Contacts otherwise.
            contactHolder.headerText.text = MainApplication.instance
                .getString(if (item.isFirstFavorite) R.string.favorites else R.string.contacts)
            contactHolder.callButton.visibility = ViewGroupUtilsApi14.d(item.isEnabled)
            ViewGroupUtilsApi14.a(contactHolder.callButton, item.direction == GroupDirectionEnum.TWO_WAY_GROUP.mode)
            contactHolder.inactiveLayout.visibility = ViewGroupUtilsApi14.d(!item.isEnabled)
            contactHolder.displayName.text = item.displayName
            contactHolder.alias.text = item.mainAlias
            // Resetting the picture first keeps a recycled row from briefly showing the previous
            // contact's avatar while the new one loads.
            contactHolder.picture.setImageResource(R.color.profile_picture_background)
            contactHolder.letter.text = Utils.getFirstLetter(item.displayName)
            val manager = Glide.with(contactHolder.rootView)
            val builder = ViewGroupUtilsApi14.a(manager, item.avatarUri, item.avatarKeyMaterial)
            ViewGroupUtilsApi14.a(builder, contactHolder.letter).into(contactHolder.picture)
            // Calls are placed by uid; profile and conversation taps pass the numeric id.
            ViewGroupUtilsApi14.a(contactHolder.callButton) { callListener(item.uid) }
            contactHolder.pictureLayout.setOnClickListener { profileListener(item.id) }
            contactHolder.contactLayout.setOnClickListener { conversationListener(item.id) }
            contactHolder.contactLayout.setOnLongClickListener {
                itemLongClickListener(item)
                true
            }
            // A disabled contact still opens its profile and long-click action through the
            // inactive layout.
            contactHolder.inactiveLayout.setOnClickListener { profileListener(item.id) }
            contactHolder.inactiveLayout.setOnLongClickListener {
                itemLongClickListener(item)
                true
            }
            contactHolder.inactiveIcon.setOnClickListener { infoListener(item) }
        } else {
            // Placeholder row while the page is still loading
            contactHolder.headerLayout.visibility = ViewGroupUtilsApi14.c(false)
            contactHolder.headerText.text = ""
            // Clearing the handlers stops a tap on a placeholder from acting on the contact
            // previously bound to this row.
            contactHolder.pictureLayout.setOnClickListener(null)
            contactHolder.contactLayout.setOnClickListener(null)
            contactHolder.contactLayout.setOnLongClickListener(null)
            // Cancels any pending avatar load so it cannot land on the placeholder.
            Glide.with(contactHolder.rootView).clear(contactHolder.picture)
            contactHolder.picture.setImageResource(R.color.profile_picture_background)
            contactHolder.letter.visibility = View.INVISIBLE
            contactHolder.letter.text = ""
            contactHolder.callButton.visibility = View.INVISIBLE
            contactHolder.inactiveLayout.visibility = View.INVISIBLE
            contactHolder.displayName.text = ""
            contactHolder.alias.text = ""
        }
    }

}
