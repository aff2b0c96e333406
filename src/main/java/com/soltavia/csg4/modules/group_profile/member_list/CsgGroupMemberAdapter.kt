/*
 * Backs a RecyclerView of group members, one row per CsgGroupMemberDTO, shown through
 * CsgGroupMemberViewHolder. The owner sets members and passes in the two callbacks. Each bind
 * fills the name, admin tag and initials, routes taps and long presses to those callbacks, and
 * starts a Glide load of the avatar into the row's image.
 */
package com.soltavia.csg4.modules.group_profile.member_list

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.utils.Utils

class CsgGroupMemberAdapter(
    private val clickListener: (CsgGroupMemberDTO, Boolean) -> Unit,
    private val longClickListener: (CsgGroupMemberDTO) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list does not notify the RecyclerView by itself, so the caller must trigger
     * a refresh after replacing it.
     */
    var members: List<CsgGroupMemberDTO> = emptyList()

    init {
        // This has to run before any observer attaches, because RecyclerView rejects changing the
        // stable-id mode after that; ids come from member.id, so they should be unique.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return this.members[position].id
    }

    override fun getItemCount(): Int {
        return this.members.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CsgGroupMemberViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.csg_group_member_items, parent, false),
            clickListener,
            longClickListener
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CsgGroupMemberViewHolder
        val member = members[position]

        //displayName
        val myUid = PrivateStorage.getString(PrivateKey.USER_UID)
        // The signed-in user's own row is matched on the stored USER_UID and shows
        // CsgUtils.getUserDisplayName() instead of the DTO name.
        holder.name.text = if (myUid == member.uid) CsgUtils.getUserDisplayName() else member.displayName

        // admin tag visibility
        holder.adminTag.visibility = if (member.isAdmin) View.VISIBLE else View.GONE

        //DEFAULT AVATAR
        //short click
        holder.initials.setOnClickListener { holder.clickListener(member, true) }
        // Listeners are reset on every bind so a recycled holder reports its current member; the
        // Boolean is true for avatar taps (initials, picture) and false for the name or the row.
        holder.picture.setOnClickListener { holder.clickListener(member, true) }
        holder.name.setOnClickListener { holder.clickListener(member, false) }
        holder.rootLayout.setOnClickListener { holder.clickListener(member, false) }
        //long click
        holder.initials.isLongClickable = true
        holder.picture.isLongClickable = true
        holder.name.isLongClickable = true
        holder.rootLayout.isLongClickable = true
        // Long presses are consumed in notifyLongClick, so the short-click callback does not also
        // fire.
        holder.initials.setOnLongClickListener { holder.notifyLongClick(it, member) }
        holder.picture.setOnLongClickListener { holder.notifyLongClick(it, member) }
        holder.name.setOnLongClickListener { holder.notifyLongClick(it, member) }
        holder.rootLayout.setOnLongClickListener { holder.notifyLongClick(it, member) }
        //set display image background
        holder.picture.setImageResource(R.color.profile_picture_background)
        //set display initials
        holder.initials.text = Utils.getFirstLetter(member.displayName)
        //CUSTOM AVATAR
        val manager: RequestManager = Glide.with(holder.view)
        // The request is built from avatarUri and avatarKeyMaterial and finally goes into picture,
        // which shows the background colour set above until then.
        val builder: RequestBuilder<Drawable> =
            ViewGroupUtilsApi14.a(manager, member.avatarUri, member.avatarKeyMaterial)
        ViewGroupUtilsApi14.a(builder, holder.initials).into(holder.picture)
    }
}
