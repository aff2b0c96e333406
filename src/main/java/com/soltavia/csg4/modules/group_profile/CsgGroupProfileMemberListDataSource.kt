/*
 * Keeps a paged, in-memory list of one group's members and hands a copy to memberListListener
 * after each non-empty fetch. The screen pages with initialFetch and fetchMore, while listeners
 * registered at construction reload the list for this group's member events or a loaded member's
 * contact update. All fetches run on this object's single-thread context, so members is only
 * touched on that thread.
 */
package com.soltavia.csg4.modules.group_profile

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactEvent
import com.soltavia.csg4.services.contact.CsgContactService
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberListEvent
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgGroupProfileMemberListDataSource(
    private val groupUid: String,
) : CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    /**
     * One named thread plus a fresh Job: withContext in the fetch functions and launch in the
     * event listeners both run here, which serializes every access to members.
     */
    override val coroutineContext: CoroutineContext =
        dispatchers.singleThread("CsgGroupProfileMemberListDataSource") + Job()

    val groupService: CsgGroupService by inject()

    val contactService: CsgContactService by inject()

    var memberListListener: ((List<CsgGroupMemberDTO>) -> Unit)? = null

    /**
     * Loaded members in fetch order; its size is the offset for the next page and the limit for a
     * full reload.
     */
    private val members = arrayListOf<CsgGroupMemberDTO>()

    val onAddNewMemberListener: (uid: String) -> Unit = { uid ->
        if (uid == groupUid) {
            // Reload one more than is loaded so the new member fits, e.g. 40 loaded gives limit
            // 41.
            launch { loadMembers(increment = 1) }
        }
    }

    /**
     * Shared by the member-updated and member-removed events; reloads the same count.
     */
    val onUpdateMemberListener: (uid: String) -> Unit = { uid ->
        if (uid == groupUid) {
            launch { loadMembers() }
        }
    }

    val onUpdateContactListener: (contact: CsgContact) -> Unit = { contact ->
        launch { handleContactUpdate(contact) }
    }

    private val pageSize = 20

    // Reload the member list, on this source's thread, whenever the group's members or a member's
    // contact changes.
    init {
        groupService.events.addListener(CsgGroupMemberListEvent.GROUP_MEMBER_ADDED, onAddNewMemberListener)
        groupService.events.addListener(CsgGroupMemberListEvent.GROUP_MEMBER_UPDATED, onUpdateMemberListener)
        groupService.events.addListener(CsgGroupMemberListEvent.GROUP_MEMBER_REMOVED, onUpdateMemberListener)
        contactService.addListener(CsgContactEvent.CONTACT_UPDATED, onUpdateContactListener)
    }

    suspend fun initialFetch() =
        withContext(coroutineContext) {
            val result =
                groupService.getMembers(
                    groupUid = groupUid,
                    limit = pageSize,
                )
            onMembersFetched(items = result)
        }

    suspend fun fetchMore() =
        withContext(coroutineContext) {
            val result =
                groupService.getMembers(
                    groupUid = groupUid,
                    offset = members.size,
                    limit = pageSize,
                )
            onMembersFetched(items = result)
        }

    // Reloads from the start, fetching enough to cover the loaded members plus [increment].
    private fun loadMembers(increment: Int = 0) {
        val limit = members.size + increment
        val result =
            groupService.getMembers(
                groupUid = groupUid,
                limit = limit,
            )
        // Cleared before appending so the reload replaces the list instead of extending it.
        members.clear()
        onMembersFetched(items = result)
    }

    private fun onMembersFetched(items: List<CsgGroupMemberDTO>) {
        // An empty result leaves members unchanged and sends no notification, so a page past the
        // end does nothing.
        if (items.isEmpty()) return
        members.addAll(items)
        // The listener gets a snapshot, so later appends don't change a list it holds.
        memberListListener?.invoke(members.toList())
    }

    private fun handleContactUpdate(contact: CsgContact) {
        // Matched by uid; a contact with no loaded member triggers no reload.
        val contactMembers = members.filter { it.uid == contact.uid }
        if (contactMembers.isEmpty()) return
        loadMembers()
    }
}
