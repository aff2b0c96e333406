/*
 * Holds one group-member row: its views, looked up once by id, and the callbacks handed over by
 * CsgGroupMemberAdapter, which attaches the listeners on each bind.
 */
package com.soltavia.csg4.modules.group_profile.member_list

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.RoundedImageView
import com.prireto.sc3.R
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO

class CsgGroupMemberViewHolder(
    val view: View,
    val clickListener: (CsgGroupMemberDTO, Boolean) -> Unit,
    private val longClickListener: (CsgGroupMemberDTO) -> Unit
) : RecyclerView.ViewHolder(view) {

    val rootLayout: LinearLayout = itemView.findViewById(R.id.group_member_root_layout)
    val picture: RoundedImageView = itemView.findViewById(R.id.group_member_image)
    val initials: TextView = itemView.findViewById(R.id.group_member_initials)
    val name: TextView = itemView.findViewById(R.id.group_member_name)
    val adminTag: TextView = itemView.findViewById(R.id.group_member_admin_tag)

    /**
     * Plays the long-press haptic, forwards the member, and returns true so the view treats the
     * long click as handled.
     */
    fun notifyLongClick(view: View, member: CsgGroupMemberDTO): Boolean {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        longClickListener(member)
        return true
    }
}
