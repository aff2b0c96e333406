/*
 * Click handler for a group member row that passes the stored CsgGroupMemberDTO, together with a
 * boolean flag, to the view holder's click listener. Indexes 0 and 1 send true and indexes 2 and 3
 * send false, so the index decides only the flag while the member is always the same. The listener
 * is fetched with getClickListener on each click rather than stored.
 */
package unnamed;

import android.view.View;

import com.soltavia.csg4.modules.group_profile.member_list.CsgGroupMemberViewHolder;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO;

public final class GroupMemberClickListener implements View.OnClickListener {
    public final int outerClassId;
    public final Object target;
    public final Object item;

    @Override
    public final void onClick(View view) {
        int outerClassId = this.outerClassId;
        switch (outerClassId) {
            case 0:
                ((CsgGroupMemberViewHolder)this.target).getClickListener().invoke((CsgGroupMemberDTO)this.item, true);
                break;
            case 1:
                ((CsgGroupMemberViewHolder)this.target).getClickListener().invoke((CsgGroupMemberDTO)this.item, true);
                break;
            case 2:
                ((CsgGroupMemberViewHolder)this.target).getClickListener().invoke((CsgGroupMemberDTO)this.item, false);
                break;
            case 3:
                ((CsgGroupMemberViewHolder)this.target).getClickListener().invoke((CsgGroupMemberDTO)this.item, false);
                break;
            default:
                // Any other value of outerClassId throws NullPointerException.
                throw null;
        }
    }

    public GroupMemberClickListener(int outerClassId, Object target, Object item) {
        this.outerClassId = outerClassId;
        this.target = target;
        this.item = item;
    }
}
