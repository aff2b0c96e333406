/*
 * Drives the group profile screen: one mutable parameters object is filled from the group's
 * contact record and pushed to the attached observer each time state changes. Construction asks
 * the group manager to refresh the group, subscribes to updates of the group contact and starts
 * the first member-list fetch in this presenter's main-dispatcher scope. Member pages come back
 * through the data source's listener, are diffed against the previous list and posted as live
 * values. User actions either put an intent or dialog builder on the parameters and notify, or
 * send gateway requests; detach removes every listener and cancels both coroutine scopes.
 */
package com.soltavia.csg4.modules.group_profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.DiffUtil
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.contact_profile.CsgContactProfileActivity
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.contact.ContactServiceImpl
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactEvent
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgContactUtils
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgMediaUtils
import com.prireto.sc3.activities.ProfilePictureActivity
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.groups.cci.requests.ChangeGroupNameCciRequest
import com.prireto.sc3.groups.cci.requests.DeleteGroupCciRequest
import com.prireto.sc3.groups.cci.requests.GroupMember
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberListEvent
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.storage.dao.DbEcsNotificationType
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.webservices.NetworkFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Presenter for the group profile scene.
 *
 */
class CsgGroupProfilePresenter(private val context: Context, private val groupUid: String) : CsgPresenter<CsgGroupProfileParameters>(), CoroutineScope, KoinComponent {
  /**
   * Resolved lazily through Koin; dispatchers is first read by the coroutineContext initializer
   * below, so it is resolved while the presenter is being constructed.
   */
  private val dispatchers by inject<CsgDispatchers>()
  private val groupService by inject<CsgGroupService>()
  private val contactService by inject<CsgContactService>()
  private val userDetails by inject<CsgUserDetails>()
  private val permissionService by inject<CsgPermissionsService>()
  private val callService by inject<CsgCallService>()

  /**
   * Parent of every coroutine launched here, so cancelling it in detach stops pending member
   * fetches, calls and contact reloads started by this presenter.
   */
  private val job = Job()
  /**
   * Coroutines launched from this class run on the main dispatcher, so the parameter writes inside
   * them happen on that dispatcher.
   */
  override val coroutineContext: CoroutineContext = dispatchers.main + job

  /**
   * The group must already be stored as a contact; if getContact returns null, construction throws
   * a NullPointerException. onContactUpdated replaces this value later.
   */
  private var contact: CsgContact = contactService.getContact(groupUid)!!
  private var parameters = CsgGroupProfileParameters()
  /**
   * Kept in a field so that the same reference is handed to addContactListener here and to
   * removeContactListener in detach.
   */
  private val contactListener = ::onContactUpdated
  private val memberListDataSource = CsgGroupProfileMemberListDataSource(groupUid)
  /**
   * The last list posted to the view; each new list is diffed against it.
   */
  private var currentGroupMemberList: List<CsgGroupMemberDTO> = emptyList()
  /**
   * Read once, from the stored membership row of the current user. Contact updates do not
   * recompute it, so admin-only options follow the membership seen at construction.
   */
  private var isAdmin = groupService.getGroupMember(groupUid, userDetails.uid)?.isAdmin == true

  /**
   * The group's members and info are asked of the gateway; its answers reach the contact and member
   * listeners.
   */
  init {
    // The service and its repositories are cast to their concrete classes to reach the stored
    // group contact and the group manager; if Koin binds another implementation, these casts throw
    // ClassCastException.
    val groupServiceImpl = groupService as CsgGroupServiceImpl
    val groupContact = (groupServiceImpl.storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)
    (groupServiceImpl.groupManager as GroupManagerImpl).requestGroupUpdate(groupContact)
    // Registered under the group's uid; detach removes it with the same uid and reference.
    contactService.addContactListener(contact.uid, contactListener)

    // Fills the parameters before any member page can arrive through the listener below.
    loadParameters()

    // Each delivery replaces the whole list. For example, going from 20 members to 21 gives a diff
    // with one insertion, so the view updates one row; loadingState is true whenever the new list
    // is non-empty. postValue lets the listener be called from any thread.
    memberListDataSource.memberListListener = { memberList ->
      val diffResult = DiffUtil.calculateDiff(CsgGroupMemberDiffCallback(memberList, currentGroupMemberList))
      currentGroupMemberList = memberList
      parameters.loadingState.postValue(currentGroupMemberList.isNotEmpty())
      parameters.memberChanges.postValue(currentGroupMemberList to diffResult)
    }

    // Runs in this presenter's scope, so cancelling the job in detach also stops a fetch that has
    // not finished.
    launch {
      memberListDataSource.initialFetch()
    }
  }

  override fun getParameters(): CsgGroupProfileParameters = parameters

  /**
   * Reloads image and video attachments for the group; only an observer that is a
   * CsgGroupProfileActivity is told to redraw the gallery, and other observers get no call.
   */
  override fun onViewReady() {
    parameters.apply {
      mediaGalleryList = CsgMediaUtils.getAttachmentsByType(contact.id, listOf(MessageType.IMAGE, MessageType.VIDEO))
      observer.let {
        when (it) {
          is CsgGroupProfileActivity -> it.updateMediaGallery(parameters)
        }
      }
    }
  }

  /**
   * Handles the contact picker opened by onAddMemberButtonClick. Example: three picked uids give
   * the plural message with a count of 3, then addMembers for those uids; a missing or empty list
   * shows the no-selection title instead. Other request or result codes are ignored.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    if (resultCode == Activity.RESULT_OK && requestCode == 101 && data.hasExtra("CONTACT_UID_LIST")) {
      val uidList = data.extras?.getCharSequenceArrayList("CONTACT_UID_LIST")
      if (uidList == null || uidList.isEmpty()) parameters.apply {
        title = context.getString(R.string.no_contacts_selected)
        notifyObserver()
      } else {
        val total = uidList.size
        parameters.apply {
          description = context.resources.getQuantityString(R.plurals.group_profile_add_non_members_to_group_started, total, total)
          notifyObserver()
        }
        groupService.addMembers(contact.uid, uidList)
      }
    }
  }

  /**
   * Only stores the observer and sends nothing; the view is refreshed on the next notify or in
   * onViewReady.
   */
  override fun attach(observer: CsgObserver<CsgGroupProfileParameters>) {
    parameters.observer = observer
  }

  /**
   * The member listener is cleared first so no late page reaches the view, then the data source's
   * four event registrations are removed and its scope cancelled, and finally the contact listener
   * and this presenter's job. After this, coroutines launched in this scope are cancelled at once.
   */
  override fun detach() {
    super.detach()
    memberListDataSource.memberListListener = null
    memberListDataSource.groupService.events.removeListener(CsgGroupMemberListEvent.GROUP_MEMBER_ADDED, memberListDataSource.onAddNewMemberListener)
    memberListDataSource.contactService.removeListener(CsgContactEvent.CONTACT_UPDATED, memberListDataSource.onUpdateContactListener)
    memberListDataSource.groupService.events.removeListener(CsgGroupMemberListEvent.GROUP_MEMBER_UPDATED, memberListDataSource.onUpdateMemberListener)
    memberListDataSource.groupService.events.removeListener(CsgGroupMemberListEvent.GROUP_MEMBER_REMOVED, memberListDataSource.onUpdateMemberListener)
    memberListDataSource.coroutineContext.cancel()
    contactService.removeContactListener(contact.uid, contactListener)
    job.cancel()
  }

  /**
   * Rebuilds every field and click listener from the current contact and isAdmin. It runs at
   * construction and on each contact update, so values set elsewhere, such as the name set after
   * an edit, are overwritten by the stored contact.
   */
  private fun loadParameters() {
    parameters.apply {
      groupUid = contact.profilePictureUri
      mainAlias = contact.aliases.firstOrNull()
      // A missing display name becomes an empty string.
      name = contact.displayName ?: ""
      aliases = contact.aliases
      avatarBytes = contact.profilePictureKeyMaterial

      muted = isAdmin && contact.isActive
      archived = isAdmin && contact.isActive
      deactivateGroupClickListener = { onDeactivateGroupClick() }
      admin = isAdmin && contact.isActive
      pinned = contact.isActive
      leaveGroupClickListener = { onLeaveGroupClick() }

      // Communication Buttons
      visible = CsgContactUtils.isBidirectionalGroupContact(contact)
      callClickListener = { onCallClick() }
      chatClickListener = { onChatClick() }
      locked = !contact.notificationsEnabled
      notificationsOn = contact.isFavorite

      // Media Gallery
      mediaGalleryList = CsgMediaUtils.getAttachmentsByType(contact.id, listOf(MessageType.IMAGE, MessageType.VIDEO))
      // Called when the list is scrolled to its end; each call launches another fetchMore in this
      // scope.
      bottomReachedListener = {
        launch {
          memberListDataSource.fetchMore()
        }
      }
      mediaClickListener = { onMediaClick(it) }

      editClickListener = { this@CsgGroupProfilePresenter.onEditClick() }
      profilePictureClickListener = { onProfilePictureClick() }
      notificationsClickListener = { CsgProvider.contactsAgent.toggleContactFlag(groupContact()) }
      favoriteClickListener = { CsgProvider.contactsAgent.applyContactStatus(groupContact()) }
      addMemberClickListener = { onAddMemberButtonClick() }
      addAllMembersClickListener = { onAddAllMembersClick() }

      // Members list
      memberLongClickListener = { onMemberLongClick(it) }
      memberClickListener = { memberListItem, isImage -> onMemberClick(memberListItem, isImage) }
      aliasesClickListener = { onAliasesCardClick() }
      mediaTitleClickListener = { onMediaTitleClick() }
    }
  }

  /**
   * Long presses on the current user's own row do nothing. The menu depends on whether the member
   * is already a local contact and whether the user is admin. The pressed member is kept in
   * selectedMember, and the dialog callback acts on that stored member.
   */
  private fun onMemberLongClick(memberListItem: CsgGroupMemberDTO) {
    if (!isNotSelf(memberListItem)) return
    parameters.selectedMember = memberListItem
    val memberContact = contactService.getContact(memberListItem.uid)
    val options = CsgGroupMemberMenuOption.getOptions(memberContact != null, isAdmin)
    parameters.dialogBuilder = CsgDialogUtils.getContextMenuDialogBuilder(context, options) { option ->
      when (option) {
        CsgGroupMemberMenuOption.ADD_CONTACT -> onAddContactClicked(parameters.selectedMember!!)
        CsgGroupMemberMenuOption.OPEN_CONVERSATION -> openConversation(memberContact!!.id)
        CsgGroupMemberMenuOption.VIEW_PROFILE -> openContactProfile(parameters.selectedMember!!)
        CsgGroupMemberMenuOption.REMOVE_MEMBER -> onRemoveMemberClicked(parameters.selectedMember!!)
      }
    }
    parameters.notifyObserver()
  }

  /**
   * Own row does nothing. A member who is not yet a local contact gets the add-contact dialog;
   * otherwise a tap on the picture opens the member's profile and any other tap opens the
   * conversation.
   */
  private fun onMemberClick(memberListItem: CsgGroupMemberDTO, isImage: Boolean) {
    if (isNotSelf(memberListItem)) {
      val memberContact = contactService.getContact(memberListItem.uid)
      when {
        memberContact == null -> onAddContactClicked(memberListItem)
        isImage -> openContactProfile(memberListItem)
        else -> openConversation(memberContact.id)
      }
    }
  }

  private fun isNotSelf(memberListItem: CsgGroupMemberDTO) = memberListItem.uid != userDetails.uid

  /**
   * Works only when online. The last notify shows the confirmation dialog. On confirm, a progress
   * message is shown and the group manager is asked to remove one member, built from the member's
   * uid and alias.
   */
  private fun onRemoveMemberClicked(member: CsgGroupMemberDTO) {
    if (isNetworkConnectionAvailable()) {
      val desc = context.getString(R.string.group_profile_remove_member_description, member.displayName)
      parameters.dialogBuilder = CsgDialogUtils.getConfirmationDialogBuilder(context, context.getString(R.string.group_profile_remove_member_title), desc) {
        parameters.description = context.getString(R.string.group_profile_remove_member_info, member.displayName)
        parameters.notifyObserver()
        val groupServiceImpl = groupService as CsgGroupServiceImpl
        val groupContact = (groupServiceImpl.storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)
        (groupServiceImpl.groupManager as GroupManagerImpl).removeMembers(groupContact, arrayOf(GroupMember(member.uid, member.alias, 0)))
      }
      parameters.notifyObserver()
    }
  }

  /**
   * Online only. On confirm, the admin check runs on the stored group, a flag is set on it, a
   * DeleteGroupCciRequest goes out through the gateway, and a GROUP_DELETING notification is
   * recorded under the user's uid with a random id before editable is set.
   */
  private fun onDeactivateGroupClick() {
    if (isNetworkConnectionAvailable()) {
      parameters.dialogBuilder = CsgDialogUtils.getConfirmationDialogBuilderForRes(context, R.string.group_profile_confirm_deactivate_group_dialog_title, R.string.group_profile_confirm_deactivate_group_dialog_description) {
        val groupServiceImpl = groupService as CsgGroupServiceImpl
        val groupContact = (groupServiceImpl.storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)
        val groupManager = groupServiceImpl.groupManager as GroupManagerImpl
        groupManager.checkGroupAdmin(groupContact)
        val request = DeleteGroupCciRequest(groupContact.uid)
        (groupManager.contactRepository as ContactRepositoryImpl).addFlags(groupContact, 128)
        CsgProvider.conversationsAgent.sendGatewayRequest(SendCciGatewayRequest(groupContact, NetworkFunctions.gson, request))
        groupManager.addNotification(groupContact, DbEcsNotificationType.GROUP_DELETING, PrivateStorage.getString(PrivateKey.USER_UID), UUID.randomUUID().toString())
        parameters.apply {
          editable = true
          notifyObserver()
        }
      }
      parameters.notifyObserver()
    }
  }

  /**
   * Online only; after confirmation the group service leaves the group and editable is set, then
   * the view is notified.
   */
  private fun onLeaveGroupClick() {
    if (isNetworkConnectionAvailable()) {
      parameters.dialogBuilder = CsgDialogUtils.getConfirmationDialogBuilderForRes(context, R.string.group_profile_confirm_leave_group_dialog_title, R.string.group_profile_confirm_leave_group_dialog_description) {
        groupService.leaveGroup(contact.uid)
        parameters.apply {
          editable = true
          notifyObserver()
        }
      }
      parameters.notifyObserver()
    }
  }

  /**
   * The edit dialog starts with the current name. Empty input shows a validation title and sends
   * nothing. Otherwise the admin check runs, the rename request is stored and sent through the
   * gateway, and the name is shown at once without waiting for an answer.
   */
  private fun onEditClick() {
    if (isNetworkConnectionAvailable()) {
      parameters.dialogBuilder = CsgDialogUtils.getEditDialogBuilder(context, R.string.nickname, parameters.name) { groupName ->
        if (groupName.isEmpty()) {
          parameters.apply { title = context.getString(R.string.name_validation); notifyObserver() }
        } else {
          val groupServiceImpl = groupService as CsgGroupServiceImpl
          val groupContact = (groupServiceImpl.storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)
          val groupManager = groupServiceImpl.groupManager as GroupManagerImpl
          groupManager.checkGroupAdmin(groupContact)
          val request = ChangeGroupNameCciRequest(groupContact.uid, groupName)
          (groupManager.cciRequestRepository as CciRequestRepositoryImpl).insertChangeGroupNameRequest(request)
          CsgProvider.conversationsAgent.sendGatewayRequest(SendCciGatewayRequest(groupContact, NetworkFunctions.gson, request))
          parameters.apply { name = groupName; notifyObserver() }
        }
      }
      parameters.notifyObserver()
    }
  }

  /**
   * Opens the contact picker without groups and filtered by this group's uid; the 101 set here is
   * the value onActivityResult checks as the request code.
   */
  private fun onAddMemberButtonClick() {
    if (isNetworkConnectionAvailable()) {
      val intent = Intent(context, CsgContactSelectActivity::class.java).apply {
        putExtra("REMOVE_GROUP_FROM_SELECT_LIST", true)
        putExtra("GROUP_UID_TO_FILTER_MEMBERS", groupUid)
      }
      parameters.intent = intent
      parameters.subtitle = 101
      parameters.notifyObserver()
    }
  }

  /**
   * Shows a start message, runs addAllMembers on the io dispatcher and waits for it, then shows
   * the done message from the main scope. If detach cancels the job first, the await throws
   * CancellationException and no done message is posted.
   */
  private fun onAddAllMembersClick() {
    if (isNetworkConnectionAvailable()) {
      parameters.description = context.getString(R.string.group_profile_add_all_members_started)
      parameters.notifyObserver()
      launch {
        async(dispatchers.io) { groupService.addAllMembers(contact.uid) }.await()
        parameters.description = context.getString(R.string.all_members_added)
        parameters.notifyObserver()
      }
    }
  }

  /**
   * All aliases are joined into one string for the dialog.
   */
  private fun onAliasesCardClick() {
    val aliasesList = ArchiverUtils.join(parameters.aliases)
    parameters.dialogBuilder = CsgDialogUtils.getAliasesDialogBuilder(context, aliasesList)
    parameters.notifyObserver()
  }

  private fun onProfilePictureClick() {
    openProfilePicture()
  }

  private fun onMediaTitleClick() {
    openMediaGallery()
  }

  /**
   * startCall runs inside launch because it may suspend. Only an Error response changes the
   * screen, by showing its message as the title; any other response leaves the view as it is.
   */
  private fun onCallClick() {
    launch {
      val response = callService.startCall(contact.uid)
      when (response) {
        is CsgStartCallResponse.Error -> {
          parameters.apply {
            title = response.message
            notifyObserver()
          }
        }
        else -> {}
      }
    }
  }

  /**
   * Called by the contact service. The new contact and the reload are applied inside this scope,
   * so after detach no further reload happens.
   */
  private fun onContactUpdated(contact: CsgContact) {
    launch {
      this@CsgGroupProfilePresenter.contact = contact
      loadParameters()
      parameters.notifyObserver()
    }
  }

  /**
   * Reads the stored group row again on each call, so the notification and favourite toggles act
   * on its current state.
   */
  private fun groupContact() = (CsgProvider.contactRepository as ContactRepositoryImpl).getContactByUid(contact.uid)

  private fun onChatClick() {
    openConversation(contact.id)
  }

  /**
   * Navigation never starts an activity here; it sets the intent and notifies, and the observer
   * acts on it.
   */
  private fun openContactProfile(memberListItem: CsgGroupMemberDTO) {
    val intent = Intent(context, CsgContactProfileActivity::class.java).apply {
      putExtra("CONTACT_UID", memberListItem.uid)
    }
    parameters.intent = intent
    parameters.notifyObserver()
  }

  /**
   * Returns early when offline. On confirm, a local contact is created from the member's uid,
   * alias and display name, and its conversation opens; the !! requires the new contact to have an
   * id.
   */
  private fun onAddContactClicked(memberListItem: CsgGroupMemberDTO) {
    if (isNetworkConnectionAvailable().not()) return

    parameters.apply {
      dialogBuilder = CsgDialogUtils.getConfirmationDialogBuilderForRes(context, R.string.add_contact, R.string.add_contact_dialog_description) {
        val newContact = ((contactService as ContactServiceImpl).contactRepository as ContactRepositoryImpl).createContact(memberListItem.uid, memberListItem.alias, memberListItem.displayName)
        openConversation(newContact.id!!)
      }
      notifyObserver()
    }
  }

  private fun openMediaGallery() {
    val intent = Intent(context, CsgMediaGalleryActivity::class.java).apply {
      putExtra("CONTACT_UID", groupUid)
    }
    parameters.intent = intent
    parameters.notifyObserver()
  }

  /**
   * Incoming attachments are saved as if permission were granted; outgoing ones wait for the
   * permission service to call back with the result.
   */
  private fun onMediaClick(attachment: CsgAttachment) {
    // Only outgoing attachments need the storage permission
    if (attachment.incoming) {
      onStoragePermissionResult(true, attachment)
    } else {
      permissionService.requestPermissions(Consumer { onStoragePermissionResult(it, attachment) }, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
  }

  /**
   * A denied permission shows the storage message to the user; a granted one saves the attachment
   * through CsgMediaUtils with this presenter's context.
   */
  private fun onStoragePermissionResult(hasPermission: Boolean, attachment: CsgAttachment) {
    if (!hasPermission) {
      parameters.apply {
        stepIndex = R.string.permission_denied_storage
        notifyObserver()
      }
    } else
      CsgMediaUtils.saveAttachment(attachment, context)
  }

  /**
   * Passes the group's uid, not its id, to the picture screen.
   */
  private fun openProfilePicture() {
    val intent = Intent(context, ProfilePictureActivity::class.java).apply { putExtra("CONTACT_UID", contact.uid) }
    parameters.intent = intent
    parameters.notifyObserver()
  }

  /**
   * Takes a contact row id, not a uid; the chat, member and new-contact paths all pass ids.
   */
  private fun openConversation(id: Long) {
    val intent = Intent(context, CsgMessagingActivity::class.java).apply {
      putExtra("CONTACT_ID", id)
    }
    parameters.intent = intent
    parameters.notifyObserver()
  }

  /**
   * Guard for the member, group, edit and add actions: when offline it shows the no-network title,
   * notifies and returns false so the caller stops before building dialogs or requests.
   */
  private fun isNetworkConnectionAvailable(): Boolean {
    if (!CsgProvider.connectionController.isConnected) {
      parameters.apply {
        title = context.getString(R.string.no_network_connection)
        notifyObserver()
      }
      return false
    }
    return true
  }
}
