package com.soltavia.csg4.modules.group_profile

import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.views.Dialogs

/**
 * The menu a long press on a group member opens.
 */
enum class CsgGroupMemberMenuOption(private val descriptionResource: Int) : Dialogs.ContextMenuOption {
    ADD_CONTACT(R.string.add_contact),
    OPEN_CONVERSATION(R.string.group_member_open_conversation),
    VIEW_PROFILE(R.string.group_member_view_profile),
    REMOVE_MEMBER(R.string.group_member_remove);

    override fun getDescriptionResource() = descriptionResource

    companion object {
        /** A member already in the contacts is opened, any other added; admins may also remove. */
        fun getOptions(isContact: Boolean, isAdmin: Boolean): List<CsgGroupMemberMenuOption> =
            (if (isContact) listOf(OPEN_CONVERSATION, VIEW_PROFILE) else listOf(ADD_CONTACT)) +
                (if (isAdmin) listOf(REMOVE_MEMBER) else emptyList())
    }
}
