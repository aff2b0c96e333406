package com.soltavia.csg4.modules.group_profile

import androidx.recyclerview.widget.DiffUtil
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO

/**
 * What changed between the member list shown (oldList) and the new one: rows are the same member
 * when their ids match, unchanged when all their fields do.
 */
class CsgGroupMemberDiffCallback(
    private val newList: List<CsgGroupMemberDTO>,
    private val oldList: List<CsgGroupMemberDTO>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
