/*
 * Forwards a long click on a group member row to the holder, passing the view and the member.
 * Every action code from 0 to 3 makes the same call, and any other code throws
 * NullPointerException.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.group_profile.member_list.CsgGroupMemberViewHolder
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO

class GroupMemberLongClickListener(val action: Int, val holder: Any, val member: Any) : View.OnLongClickListener {

    /**
     * Always reports the long click as consumed by returning true after the notification, but an
     * unknown code throws before anything is returned.
     */
    override fun onLongClick(view: View): Boolean = true.also {
        when (action) {
            0 -> (holder as CsgGroupMemberViewHolder).notifyLongClick(view, member as CsgGroupMemberDTO)
            1 -> (holder as CsgGroupMemberViewHolder).notifyLongClick(view, member as CsgGroupMemberDTO)
            2 -> (holder as CsgGroupMemberViewHolder).notifyLongClick(view, member as CsgGroupMemberDTO)
            3 -> (holder as CsgGroupMemberViewHolder).notifyLongClick(view, member as CsgGroupMemberDTO)
            else -> throw NullPointerException()
        }
    }
}
