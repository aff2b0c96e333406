/*
 * Holds the state, live data and click callbacks the group profile screen reads and invokes. Plain
 * fields carry the group's details and flags, memberChanges and loadingState push member list and
 * loading updates to observers, and two sets of lambdas carry actions: lateinit ones that must be
 * assigned before use and listener vars that default to no-ops.
 */
package com.soltavia.csg4.modules.group_profile

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.hadilq.liveevent.LiveEvent
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO

/**
 * Passes itself as CsgParameters' type argument.
 */
class CsgGroupProfileParameters : CsgParameters<CsgGroupProfileParameters>() {
    /** The group picture's uri, shown with avatarBytes (its key material). */
    var groupUid: String? = null
    var avatarBytes: ByteArray? = null
    /**
     * Reading name, aliases, description2 or mediaGalleryList before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var name: String
    var mainAlias: String? = null
    lateinit var aliases: List<String>
    lateinit var description2: String

    lateinit var mediaGalleryList: List<CsgAttachment>

    var muted: Boolean = false
    var pinned: Boolean = false
    var archived: Boolean = false
    var admin: Boolean = false
    var notificationsOn: Boolean = false
    var visible: Boolean = false
    var locked: Boolean = false
    var selectedMember: CsgGroupMemberDTO? = null
    var editable = false

    /**
     * Pairs the new member list with its DiffUtil result so an observer can swap in the list and
     * dispatch only the changes to a RecyclerView adapter; LiveEvent delivers each pair as a
     * one-off event.
     */
    val memberChanges = LiveEvent<Pair<List<CsgGroupMemberDTO>, DiffUtil.DiffResult>>()
    /**
     * Holds no value until one is set or posted.
     */
    val loadingState = MutableLiveData<Boolean>()

    /**
     * Unlike the listener vars below, invoking any of these lateinit callbacks before assignment
     * throws.
     */
    lateinit var onEditClick: () -> Unit
    lateinit var onAttachmentClick: (CsgAttachment) -> Unit

    lateinit var onAddMemberClick: () -> Unit
    lateinit var onRemoveMemberClick: () -> Unit

    lateinit var onSaveClick: () -> Unit
    lateinit var onDeleteClick: () -> Unit

    lateinit var onMuteClick: () -> Unit
    lateinit var onShareClick: () -> Unit
    lateinit var onLeaveClick: () -> Unit

    lateinit var onInviteClick: () -> Unit
    lateinit var onReportClick: () -> Unit
    lateinit var onBlockClick: () -> Unit

    lateinit var onMemberToggled: (CsgGroupMemberDTO, Boolean) -> Unit
    lateinit var onMemberSelected: (CsgGroupMemberDTO) -> Unit

    lateinit var onRefresh: () -> Unit
    lateinit var onRetry: () -> Unit

    // The screen's callbacks
    var editClickListener: () -> Unit = {}
    var addAllMembersClickListener: () -> Unit = {}
    var leaveGroupClickListener: () -> Unit = {}
    var deactivateGroupClickListener: () -> Unit = {}
    var callClickListener: () -> Unit = {}
    var chatClickListener: () -> Unit = {}
    var profilePictureClickListener: () -> Unit = {}
    var notificationsClickListener: () -> Unit = {}
    var favoriteClickListener: () -> Unit = {}
    var addMemberClickListener: () -> Unit = {}
    var aliasesClickListener: () -> Unit = {}
    var mediaTitleClickListener: () -> Unit = {}
    var bottomReachedListener: () -> Unit = {}
    /**
     * The default ignores both arguments, like the other no-op listeners.
     */
    var memberClickListener: (CsgGroupMemberDTO, Boolean) -> Unit = { _, _ -> }
    var memberLongClickListener: (CsgGroupMemberDTO) -> Unit = {}
    var mediaClickListener: (CsgAttachment) -> Unit = {}
}
