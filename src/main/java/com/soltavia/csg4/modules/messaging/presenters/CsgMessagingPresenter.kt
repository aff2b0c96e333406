/*
 * Drives the messaging screen for one conversation. It loads the contact and conversation when
 * constructed, then feeds each list update from a data source through a chain of list extensions.
 * It diffs the result against the previous list and posts it, with the rest of the screen state,
 * through one observable parameters object. Audio, scroll and selection sub-presenters are
 * injected per conversation and wired to this presenter through callbacks in init, and their own
 * parameters are combined into that object. User actions become coroutine launches on a
 * single-thread context or startActivity and error events, and onDestroy removes the listeners and
 * stops audio playback.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.transition.ViewGroupUtilsApi14
import androidx.recyclerview.widget.DiffUtil

import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.CsgCommonValidations
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgListExtender
import com.soltavia.csg4.CsgListExtension
import com.soltavia.csg4.CsgMediaOperations
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.soltavia.csg4.modules.messaging.CsgAttachmentProgressExtension
import com.soltavia.csg4.modules.messaging.CsgDateTagExtension
import com.soltavia.csg4.modules.messaging.CsgMessageGroupExtension
import com.soltavia.csg4.modules.messaging.CsgMessagingDiffCallback
import com.soltavia.csg4.modules.messaging.CsgMessagingListDataSource
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEvent
import com.soltavia.csg4.modules.messaging.CsgNewMessageTagExtension
import com.soltavia.csg4.modules.messaging.CsgPopulateMemberDataExtension
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingActivityResultProcessor
import com.soltavia.csg4.modules.messaging.helpers.CsgMessagingIntentCreator
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingParameters
import com.soltavia.csg4.services.applock.CsgPinLock
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.attachment.CsgImageOperations
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.CsgMessagingServiceImpl
import com.soltavia.csg4.services.messaging.dto.CsgAttachmentMessage
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import com.soltavia.csg4.services.messaging.dto.CsgTextMessageDTO
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import com.soltavia.csg4.services.network.CsgDownloadAvailabilityStatus
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.utils.CsgSystemProperties
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest
import com.prireto.sc3.groups.GroupDirectionEnum
import com.prireto.sc3.groups.cci.requests.GroupInfoCciRequest
import com.prireto.sc3.modules.group_profile.service.CsgGroupService
import com.prireto.sc3.storage.dao.DbAttachmentStatus
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl
import com.prireto.sc3.storage.repository.ContactRepositoryImpl
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import com.soltavia.csg4.services.CsgProvider
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.webservices.NetworkFunctions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf

import kotlin.coroutines.CoroutineContext

/**
 * Construction throws when contactService has no contact for conversationId. The same id is passed
 * through parametersOf to every per-conversation dependency injected below.
 */
class CsgMessagingPresenter(
    private val conversationId: Long,
    private val context: Context
) : CsgPresenter<CsgMessagingParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers by inject<CsgDispatchers>()

    /**
     * Launches that name no dispatcher run on this one named thread, so their non-suspending
     * stretches never overlap. The Job is the parent of every coroutine launched from this scope.
     */
    override val coroutineContext: CoroutineContext =
        dispatchers.singleThread("CsgMessagingPresenter") + Job()

    private val commonStrings by inject<CsgCommonStrings>()
    internal val pinLock by inject<CsgPinLock>()
    private val conversationService by inject<CsgConversationService>()
    private val callService by inject<CsgCallService>()
    internal val permissionService by inject<CsgPermissionsService>()
    private val systemProperties by inject<CsgSystemProperties>()
    internal val messagingService by inject<CsgMessagingService>()
    internal val sendRequestFactory by inject<CsgSendRequestFactory>()
    internal val imageOperations by inject<CsgImageOperations>()
    private val connectionController by inject<CsgConnectionController>()
    private val activityResultProcessor by inject<CsgMessagingActivityResultProcessor>()
    val privateStorage by inject<CsgPrivateStorage>()
    private val contactService by inject<CsgContactService>()
    private val navigationIntents by inject<CsgNavigationIntents>()
    private val groupService by inject<CsgGroupService>()
    private val userDetails by inject<CsgUserDetails>()
    private val commonValidations by inject<CsgCommonValidations>()
    private val attachmentService by inject<CsgAttachmentService>()
    private val mediaOperations by inject<CsgMediaOperations>()
    internal val intentCreator by inject<CsgMessagingIntentCreator>()
    private val fileOperations by inject<CsgFileOperations>()
    private val notificationPoster by inject<NotificationPoster>()
    private val storageAgent by inject<StorageAgent>()

    /**
     * Saved and restored under the key "takenPictureUri". It is the fallback URI for request code
     * 800 when the result Intent has no data, and onStateChanged requires it to be set.
     */
    internal var takenPictureUri: Uri? = null
    /**
     * Set by showQualityDialog; updateQualityPreview expects it to be non-null.
     */
    private var qualityDialog: CsgMessagingParameters.QualityDialog? = null

    /**
     * Declared before listExtender because property initializers run in declaration order, and the
     * extension chain reads contact.isGroup. onContactUpdated replaces this value later.
     */
    private var contact: CsgContact = contactService.getContact(conversationId)
        ?: throw Exception("Cannot load contact")

    /**
     * Supplies conversation.id to every send request and is the conversation marked read after the
     * first fetch.
     */
    private val conversation = conversationService.getConversation(conversationId)

    private val listDataSource by inject<CsgMessagingListDataSource> { parametersOf(conversationId) }

    /**
     * Held as a field so init can fill in members after construction. It joins the extension chain
     * only for groups.
     */
    private val populateMemberDataExtension = CsgPopulateMemberDataExtension()
    /**
     * The extensions are held in this order: attachment progress, new-message tag, date tag, then
     * member data for groups only, and message grouping last.
     */
    private val listExtender = CsgListExtender<CsgConversationItem>(
        mutableListOf<CsgListExtension<CsgConversationItem>>(
            CsgAttachmentProgressExtension(),
            CsgNewMessageTagExtension(),
            CsgDateTagExtension()
        ).also {
            // The group flag is read only once, here, so a later contact update does not rebuild
            // the chain.
            if (contact.isGroup) {
                it.add(populateMemberDataExtension)
            }
            it.add(CsgMessageGroupExtension(contact.isGroup))
        }
    )

    /**
     * The last extended list that was posted. It is the old side of the next diff and the list
     * that ids are looked up in for selection, findListItem and onItemsUpdated.
     */
    var messageList: List<CsgConversationItem> = emptyList()
        private set

    val scrollPresenter by inject<CsgMessagingScrollPresenter> {
        parametersOf(
            conversationId
        )
    }

    /**
     * Images waiting for the quality dialog. Each attachFiles call that gets past the size limit
     * replaces this list, and updateQualityPreview reads its first entry.
     */
    var selectedFiles: MutableList<CsgMessagingActivityResultProcessor.FileInfo> = arrayListOf()

    val audioPresenter by inject<CsgAudioMessagingPresenter> { parametersOf(conversationId) }

    val selectionPresenter by inject<CsgMessagingSelectionPresenter> { parametersOf(conversationId) }

    /**
     * Reading the three sub-presenters' parameters resolves their lazy injection during
     * construction, before init wires their callbacks.
     */
    internal val parameters = CsgMessagingParameters(
        audioPresenter.parameters,
        scrollPresenter.parameters,
        selectionPresenter.parameters
    )

    init {
        ViewGroupUtilsApi14.logDebug(this, "Initializing MessagingPresenter")

        // Set before initialFetch is launched, so the first list already reaches onListUpdated.
        listDataSource.listener = ::onListUpdated

        // Reaching the top of the list loads older items on this presenter's thread.
        scrollPresenter.onScrolledToTop = {
            launch {
                listDataSource.loadMore()
            }
        }

        // The selection presenter reports changed item ids here, and they are turned into list
        // positions.
        selectionPresenter.itemsUpdatedListener = ::onItemsUpdated

        selectionPresenter.callButtonsListener = ::setCallButtonsVisibility

        audioPresenter.bottomContainerListener = ::setVisibleBottomContainer

        connectionController.addListener(::postCurrentStatus)

        contactService.addContactListener(contact.uid, ::onContactUpdated)

        // securityInfo is set to null right after the refresh is requested, so no stale value is
        // shown.
        messagingService.refreshSecurityInfo()
        parameters.securityInfo.value = null
        // Posts the subtitle once now, because the listener added above only covers later
        // connection changes.
        postCurrentStatus(connectionController.currentState())

        // Title, call buttons, avatar and bottom container are first posted from the contact
        // loaded at construction.
        updateContactInfo()
        updateBottomContainer()

        // For groups, members and the fallback member are set before initialFetch in the same
        // coroutine, so lists produced by that fetch are extended with member data.
        launch {
            if (contact.isGroup) {
                populateMemberDataExtension.membersById = messagingService.getGroupMembers(contact.uid)
                // The fallback member uses the group contact's own name and picture.
                populateMemberDataExtension.fallbackMember = CsgGroupMemberData(
                    contact.displayName,
                    contact.profilePictureUri,
                    contact.profilePictureKeyMaterial
                )
            }
            listDataSource.initialFetch()
            // Read once shown; the new-messages tag stays where the first list placed it.
            (storageAgent.conversationRepository as ConversationRepositoryImpl).markRead(conversation)
        }

        cancelNotifications()

        if (contact.isGroup) {
            // Ask the gateway for the current group information
            launch {
                // The request is stored in the CCI request repository before it is sent through
                // the gateway.
                val groupUid = contact.uid
                val groupContact = (storageAgent.contactRepository as ContactRepositoryImpl).getContactByUid(groupUid)
                val request = GroupInfoCciRequest(groupUid)
                (storageAgent.cciRequestRepository as CciRequestRepositoryImpl).insertGroupInfoRequest(request)
                CsgProvider.conversationsAgent.sendGatewayRequest(SendCciGatewayRequest(groupContact, NetworkFunctions.gson, request))
            }
        }

        ViewGroupUtilsApi14.logDebug(this, "Finished MessagingPresenter initialization")
    }

    /**
     * Reads the key that onSaveState writes, so a camera result after recreation can still use the
     * URI.
     */
    override fun onRestoreState(savedInstanceState: Bundle) {
        this.takenPictureUri =
            savedInstanceState.getParcelable("takenPictureUri")
    }

    override fun getParameters(): CsgMessagingParameters = parameters

    /**
     * The observer is attached to the combined parameters object, so it also sees the
     * sub-presenters' values.
     */
    override fun attach(observer: CsgObserver<CsgMessagingParameters>) {
        parameters.observe(observer)
    }

    /**
     * Undoes what init and the data source registered, after the base class cleanup.
     */
    override fun onDestroy() {
        super.onDestroy()

        connectionController.removeListener(::postCurrentStatus)

        contactService.removeContactListener(contact.uid, ::onContactUpdated)

        // Clearing the listener stops list updates from reaching this presenter. Updated and
        // deleted item events share the onItemChanged handler, so it is removed for both.
        listDataSource.listener = null
        (listDataSource.messagingService as CsgMessagingServiceImpl).itemEvents
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, listDataSource.onItemCreated)
        (listDataSource.messagingService as CsgMessagingServiceImpl).itemEvents
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, listDataSource.onItemChanged)
        (listDataSource.messagingService as CsgMessagingServiceImpl).itemEvents
            .removeListener(CsgMessageItemEvent.MESSAGE_ITEM_DELETED, listDataSource.onItemChanged)
        // Cancels the data source's own coroutines, including any pending loadMore.
        listDataSource.coroutineContext.cancel()

        fileOperations.deleteTemporaryFiles(false)

        // Detaches the player listener and the recorder's call-state listener, if one is set, then
        // stops playback and removes the playback listener.
        audioPresenter.player.listener = null
        val recorder = audioPresenter.recorder
        val gsmCallService = recorder.gsmCallService
        recorder.callListener?.let {
            gsmCallService.stateDispatcher.removeListener(it)
        }
        audioPresenter.playbackController.stop()
        audioPresenter.playbackEvents.removeListener(audioPresenter.playbackListener)
    }

    override fun onPause() {
        // Pausing audio runs on the presenter thread, like the other audio calls.
        launch {
            audioPresenter.pause()
        }
    }

    /**
     * Notifications are cleared both at construction and each time the view becomes ready.
     */
    override fun onViewReady() {
        cancelNotifications()
    }

    fun cancelNotifications() {
        launch {
            notificationPoster.cancelConversation(conversationId)
        }
    }

    override fun onSaveState(bundle: Bundle) {
        bundle.putParcelable("takenPictureUri", this.takenPictureUri)
    }

    /**
     * Extends the raw items, restores the selection, diffs the result against the previous list,
     * replaces messageList and posts the list with its diff. For example, with old ids [1, 2], id
     * 2 selected and new ids [1, 2, 3], the new objects for 1 and 3 become selectable but
     * unselected, and 2 becomes selected.
     */
    private fun onListUpdated(conversationItems: List<CsgConversationItem>) {
        val extendedList = listExtender.extend(conversationItems)

        // Keep the selection state of the messages while in selection mode
        if (selectionPresenter.isSelectionMode) {
            // The previous selection is matched by id against the new items, because the
            // extended list holds new objects. Every message becomes selectable while selection
            // mode is on.
            val selectedItems = selectionPresenter.getSelectedMessages(messageList)
            extendedList.filterIsInstance<CsgMessage>().forEach { message ->
                message.isSelectionEnabled = true
                message.isSelected = selectedItems.any { it.id == message.id }
            }
        }

        // The diff callback takes the new list first and the previous list second. messageList is
        // replaced only after the diff, so it still holds the old list here, and the pair is
        // posted together so the view applies matching data and updates.
        val diffResult = DiffUtil.calculateDiff(CsgMessagingDiffCallback(extendedList, messageList))
        messageList = extendedList

        parameters.conversationDiff.postValue(messageList to diffResult)
    }

    /**
     * Maps ids to positions in the current messageList, keeping the given order. With ids [5, 7,
     * 9] in the list, itemIds [9, 5] gives [2, 0], and any id not found throws.
     */
    private fun onItemsUpdated(itemIds: List<Long>) {
        val newSelectedIndices = itemIds.map { itemId ->
            messageList.indexOfFirst { it.id == itemId }
        }
        if (newSelectedIndices.any { it == -1 }) {
            throw Exception("There should not be an item in the list with a negative index")
        }
        parameters.selectedPositions.postValue(newSelectedIndices)
    }

    /**
     * The selection presenter's flag only hides buttons. A contact without voice or video calls
     * keeps that button hidden even when visible is true.
     */
    private fun setCallButtonsVisibility(visible: Boolean) {
        parameters.voiceCallVisible.postValue(visible && contact.voiceCallEnabled)
        parameters.videoCallVisible.postValue(visible && contact.videoCallEnabled)
    }

    private fun setVisibleBottomContainer(bottomContainer: BottomContainer) {
        parameters.bottomContainer.postValue(bottomContainer)
    }

    ///// Exposed methods - START /////
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // The base class sees every result first, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored for every request code, and codes not listed below are
        // ignored too.
        if (resultCode == Activity.RESULT_CANCELED) return
        when (requestCode) {
            // Picture taken with the camera
            800 -> (data.data ?: this.takenPictureUri)?.let {
                attachFiles(mutableListOf(it))
            } ?: showAttachmentsFailedWarning(1)

            // Picked from the gallery: an image waits for the quality dialog
            810 -> attachFiles(listOfNotNull(data.data))
            870 -> {
                // This request code carries a single file that is sent directly, with no quality
                // dialog.
                sendAttachment(activityResultProcessor.fileInfo(data))
            }
            // Contacts selected to forward the selected messages to
            1010 -> {
                // The selected messages are captured before clearSelection runs, so they are still
                // available for forwarding.
                val selectedMessages = selectionPresenter.getSelectedMessages(messageList).toMutableList()
                if (selectionPresenter.canForward(selectedMessages)) {
                    selectionPresenter.clearSelection(messageList)
                    // Without the "CONTACT_ID_LIST" extra nothing is forwarded and no toast is
                    // shown, although the selection has already been cleared.
                    val contactIds = if (data.hasExtra("CONTACT_ID_LIST")) {
                        data.extras!!.getIntegerArrayList("CONTACT_ID_LIST")
                    } else {
                        null
                    }
                    if (contactIds != null) {
                        // Messages are sorted by id, so their sends are launched in that
                        // order. Each message and contact pair gets its own coroutine on the
                        // selection presenter's scope.
                        selectedMessages.sortBy { it.id }
                        // Messages that are neither text nor attachments are skipped. For example,
                        // two messages sent to three contacts start six coroutines.
                        for (message in selectedMessages) {
                            if (message is CsgTextMessageDTO) {
                                contactIds.forEach { contactId ->
                                    selectionPresenter.launch {
                                        selectionPresenter.sendForwardedMessage(contactId, message)
                                    }
                                }
                            }
                            if (message is CsgAttachmentMessage) {
                                contactIds.forEach { contactId ->
                                    selectionPresenter.launch {
                                        selectionPresenter.sendForwardedAttachment(contactId, message)
                                    }
                                }
                            }
                        }
                        // The toast is posted once the sends are launched, not when they finish.
                        parameters.toastMessage.postValue(R.string.messages_forwarded)
                        // With exactly one recipient, that contact's conversation is opened, with
                        // its Integer id converted to Long.
                        if (contactIds.size == 1) {
                            parameters.startActivity.postValue(
                                selectionPresenter.navigationIntents.createMessagingIntent(
                                    contactIds[0].toLong(),
                                    selectionPresenter.context
                                ) to null
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStateChanged(requestCode: Int, resultCode: Int) {
        // For request code 800, takenPictureUri must be set, because it is force-unwrapped here.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 800) {
            attachFiles(mutableListOf(this.takenPictureUri!!))
        }
    }

    fun sendAttachment(fileInfo: CsgMessagingActivityResultProcessor.FileInfo) {
        // The request is built and sent on the presenter thread, with the quality carried in
        // fileInfo.
        launch {
            val request = sendRequestFactory.attachmentRequest(
                fileInfo.fileName, fileInfo.uri, conversation.id, fileInfo.mimeType, fileInfo.quality
            )
            messagingService.send(request)
        }
    }

    /**
     * Applies the limit of 10, sends non-image files at once and keeps images for the quality
     * dialog. For example, three URIs with one failure, one entry in files and one in images give
     * a warning for 1 file, one send and a dialog for the image.
     */
    fun attachFiles(fileList: List<Uri>) {
        val numberOfFiles = fileList.size

        // With 11 URIs only the limit message is posted, formatted with 10, and nothing is
        // processed or sent.
        if (numberOfFiles > 10) {
            parameters.errorMessageEvent.postValue(context.getString(R.string.attachment_limit_warning).format(10))
            return
        }

        val results = activityResultProcessor.process(fileList)

        showAttachmentsFailedWarning(results.failedCount)

        results.files.forEach {
            sendAttachment(it)
        }

        selectedFiles = results.images.toMutableList()

        // When there are no images, no dialog is shown and selectedFiles stays empty.
        if (selectedFiles.isEmpty()) return

        showQualityDialog()
    }

    fun showQualityDialog() {
        // A new dialog object is created on each call, and the preview starts at quality 1f.
        qualityDialog = CsgMessagingParameters.QualityDialog()
        parameters.qualityDialog.postValue(qualityDialog)
        updateQualityPreview(1f)
    }

    /**
     * Updates the quality dialog with a preview of the first selected image at the given quality
     */
    fun updateQualityPreview(newQuality: Float) {
        // Only the first selected image is previewed, so selectedFiles must not be empty and
        // showQualityDialog must have run first.
        val bitmap = imageOperations.loadScaledBitmap(selectedFiles.first().uri, newQuality)
        val sizeText = imageOperations.compressedSizeKb(bitmap)
        qualityDialog!!.title.postValue(sizeText)

        qualityDialog!!.image.postValue(bitmap)
    }

    fun onChatMainActionClicked(message: String) {
        // Whitespace-only input is dropped, and surrounding whitespace is removed from the sent
        // text.
        val text = message.trim()
        if (text.isEmpty()) {
            return
        }
        launch {
            messagingService.send(
                sendRequestFactory.textRequest(
                    text,
                    conversation.id
                )
            )
        }

        // The draft is cleared and sending is disabled at once, without waiting for the send
        // coroutine.
        parameters.draftText.value = ""
        parameters.sendEnabled.value = false
    }

    /**
     * Audio handlers return their Job so callers can wait for or cancel the work.
     */
    fun onRecordTouchEvent(recordTouchEvent: CsgMessagingRecordTouchEvent): Job = launch {
        audioPresenter.handleTouchEvent(recordTouchEvent)
    }

    fun onRecordingCancelClick(): Job = launch {
        val recorder = audioPresenter.recorder

        // A cancel tap has effect only while recording, and it is passed on as a user interaction.
        if (recorder.isRecording) {
            audioPresenter.stopRecording(wasCancelled = true, userInteraction = true)
        }
    }

    fun onRecordingStopClick(): Job = launch {
        val recorder = audioPresenter.recorder

        // The stop button ends a recording only when the recording is locked. The stop is not a
        // cancel and is not passed on as a user interaction.
        if (recorder.isRecording && audioPresenter.isLocked) {
            audioPresenter.stopRecording(wasCancelled = false, userInteraction = false)
        }
    }

    fun onVoiceNotePreviewSendClick(): Job = launch {
        audioPresenter.sendPreview()
    }

    /**
     * The call starts on the IO dispatcher, and only an Error response produces a message.
     */
    fun startCall(isVideo: Boolean): Job = launch(dispatchers.io) {
        val result = callService.startCall(contact.uid, isVideo = isVideo)
        if (result is CsgStartCallResponse.Error) {
            parameters.errorMessageEvent.postValue(result.message)
        }
    }

    fun openContactSelect() {
        val intent = Intent(context, CsgContactSelectActivity::class.java)
        // Request code 1010 matches the forwarding branch in onActivityResult.
        intent.putExtra("REMOVE_GROUP_FROM_SELECT_LIST", false)
        parameters.startActivity.value = intent to 1010
    }

    ///// Exposed methods - END /////

    ///// Bottom container methods - START /////

    /**
     * Update the bottom container based on the contact and group information
     *
     * Shows warning if any of the following are true:
     *
     * 1. The contact is marked as inactive
     * 2. The contact is marked as restricted
     * 3. The contact is a one-way group and the user is not admin (i.e. cannot send messages)
     */
    private fun updateBottomContainer() {
        // The checks run in order and the first match wins. For example, a contact that is both
        // inactive and restricted shows only the inactive warning.
        if (!contact.isActive) {
            setBottomContainer(BottomContainer.WARNING)
            parameters.warningText.postValue(R.string.inactive_group_warning)
            return
        }

        if (contact.isRestricted) {
            setBottomContainer(BottomContainer.WARNING)
            parameters.warningText.postValue(R.string.contact_restricted_warning)
            return
        }

        if (contact.isGroup) {
            // A group that is not two-way allows sending only when the user's own member record
            // exists and isAdmin is true; a missing record counts as no.
            val twoWayGroup = contact.groupDirection == GroupDirectionEnum.TWO_WAY_GROUP.mode

            val canSendMessages = twoWayGroup ||
                groupService.getGroupMember(contact.uid, userDetails.uid)?.isAdmin == true
            if (!canSendMessages) {
                setBottomContainer(BottomContainer.WARNING)
                parameters.warningText.postValue(R.string.one_way_group)
                return
            }
        }

        setBottomContainer(BottomContainer.CHAT)
    }

    private fun setBottomContainer(bottomContainer: BottomContainer) {
        parameters.bottomContainer.postValue(bottomContainer)
    }

    /**
     * Switches back to the chat input without checking the warning conditions again.
     */
    fun showChatContainer() {
        setBottomContainer(BottomContainer.CHAT)
    }

    fun openGroupInfo() {
        // Opens the contact screen for this conversation's id, with no request code.
        parameters.startActivity.value = navigationIntents.createContactIntent(context, conversationId) to null
    }

    /**
     * Exports from the current extended list.
     */
    fun onExportClick(): Job = launch {
        selectionPresenter.export(messageList)
    }

    ///// Bottom container methods - END /////

    ///// Local methods - START /////

    private fun showAttachmentsFailedWarning(failedLoadingFiles: Int) {
        // Zero or fewer failures post nothing. Two failures post "2 " followed by the localized
        // text.
        if (failedLoadingFiles > 0) {
            parameters.errorMessageEvent.postValue("$failedLoadingFiles ${context.getString(R.string.attachments_failed_loading)}")
        }
    }

    /**
     * Refreshes the subtitle, contact info and bottom container from the new contact. The
     * extension chain keeps the group flag it was built with.
     */
    private fun onContactUpdated(contact: CsgContact) {
        this.contact = contact
        this.postCurrentStatus(connectionController.currentState())
        this.updateContactInfo()
        this.updateBottomContainer()
    }

    private fun postCurrentStatus(status: CsgConnectionState) {
        val statusString = commonStrings.getConnectionStateText(status)
        // When the connection text is empty, the first alias is shown instead, or an empty string
        // when there are no aliases.
        parameters.toolbarSubtitle.postValue(statusString.ifEmpty {
            contact.aliases.firstOrNull().orEmpty()
        })
    }

    /**
     * Posts the contact's name, call button visibility and avatar.
     */
    private fun updateContactInfo() {
        parameters.toolbarTitle.postValue(contact.displayName)
        parameters.voiceCallVisible.postValue(contact.voiceCallEnabled)
        parameters.videoCallVisible.postValue(contact.videoCallEnabled)
        parameters.avatars.postValue(
            mapOf(contact.profilePictureUri to contact.profilePictureKeyMaterial))
    }

    fun postSystemProperties() {
        val alertSupport = systemProperties.isExternalContentEnabled
        val messageSettings = systemProperties.hasCamera
        // The pair is posted in this order: isExternalContentEnabled first, hasCamera second.
        parameters.systemPropertiesEvent.postValue(alertSupport to messageSettings)
    }

    ///// Local methods - END /////

    fun playAudioMessage(audio: CsgAudioMessageDTO) {
        // Failed, unrecoverable or not-yet-downloaded audio, or any tap in selection mode, goes
        // through onAttachmentClicked. That method handles selecting, resending, errors and
        // downloads.
        if (audio.status.isFailedState() ||
            audio.status == DbMessageStatus.UNRECOVERABLE ||
            audio.attachmentStatus != DbAttachmentStatus.DOWNLOADED ||
            selectionPresenter.isSelectionMode) {
            onAttachmentClicked(audio)
        }
        else {
            audioPresenter.playAudio(audio)
        }
    }

    /**
     * Same routing as playAudioMessage, but playable audio goes to onAudioClick with its list
     * position.
     */
    fun onAudioMessageClick(audio: CsgAudioMessageDTO, position: Int) {
        if (audio.status.isFailedState() ||
            audio.status == DbMessageStatus.UNRECOVERABLE ||
            audio.attachmentStatus != DbAttachmentStatus.DOWNLOADED ||
            selectionPresenter.isSelectionMode) {
            onAttachmentClicked(audio)
        } else {
            audioPresenter.onAudioClick(audio, position)
        }
    }

    fun openLinkInBrowser(message: CsgTextMessageDTO, url: String) {
        // Links open from sent and received messages, but never while selecting.
        if ((message.isIncoming || message.status.isSentSate()) && !selectionPresenter.isSelectionMode) {
            // The URL is opened with ACTION_VIEW and no request code.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            parameters.startActivity.postValue(intent to null)
        }
    }

    /**
     * The checks run in this order: selection mode, then failed status, then unrecoverable status,
     * then the attachment's transfer state.
     */
    fun onAttachmentClicked(attachment: CsgAttachmentMessage) {
        // Consume any event on an attachment while in selection mode
        if (selectionPresenter.isSelectionMode) {
            // The tap toggles the list's own copy of the message, found by id.
            selectionPresenter.toggleSelection(messageList, findListItem(attachment))
            return
        }

        if (attachment.status.isFailedState()) {
            // A failed message is resent on the presenter thread, and the toast is posted without
            // waiting for the resend.
            resendAttachment(attachment)
            parameters.toastMessage.postValue(R.string.trying_to_resend)
            return
        }

        if (attachment.status == DbMessageStatus.UNRECOVERABLE) {
            parameters.errorMessageEvent.postValue(context.getString(R.string.cannot_open_file))
            return
        }

        // SERVER starts a download, DOWNLOADED opens the file, EXPIRED shows an error, DOWNLOADING
        // pauses and UPLOADING cancels; other states do nothing.
        when (attachment.attachmentStatus) {
            DbAttachmentStatus.SERVER -> {
                val attachmentItem = attachmentService.getAttachment(attachment.id)
                // Each unavailable reason maps to a user message. AVAILABLE maps to null, which
                // lets the download go ahead.
                val error = when (commonValidations.mediaOperations.downloadAvailability(attachmentItem)) {
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_EMPTY_URI,
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_FILE_SIZE,
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_INVALID_SCHEME ->
                        commonValidations.stringProvider.getString(R.string.file_cannot_be_downloaded)
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_CONNECTION ->
                        commonValidations.stringProvider.getString(R.string.app_offline)
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_MANAGER_DISABLED ->
                        commonValidations.stringProvider.getString(R.string.download_manager_disabled)
                    CsgDownloadAvailabilityStatus.NOT_AVAILABLE_NO_MEMORY ->
                        commonValidations.stringProvider.getString(R.string.attachment_size_exceed)
                    CsgDownloadAvailabilityStatus.AVAILABLE -> null
                }
                if (error != null) {
                    parameters.errorMessageEvent.postValue(error)
                    return
                }
                // The download starts only when the implementation's own mediaOperations also
                // reports AVAILABLE; otherwise it logs and returns.
                val attachmentServiceImpl = attachmentService as AttachmentServiceImpl
                if (attachmentServiceImpl.mediaOperations.downloadAvailability(attachmentItem)
                    != CsgDownloadAvailabilityStatus.AVAILABLE) {
                    attachmentServiceImpl.logi("Cannot download")
                    return
                }
                // Start the download
                val dbAttachment = attachmentServiceImpl.storageAgent.attachmentDao.loadDeep(attachmentItem.id)
                attachmentServiceImpl.startDownload(dbAttachment, null)
            }
            DbAttachmentStatus.DOWNLOADED -> {
                openAttachment(attachment)
            }
            DbAttachmentStatus.EXPIRED -> {
                parameters.errorMessageEvent.postValue(context.getString(R.string.file_cannot_be_downloaded))
            }
            DbAttachmentStatus.DOWNLOADING -> {
                // Pause the download
                val attachmentServiceImpl = attachmentService as AttachmentServiceImpl
                val id = attachment.id
                val dbAttachment = attachmentServiceImpl.conversationItemRepository.loadAttachment(id)
                val vaultClient = attachmentServiceImpl.vaultClient
                // Tasks under this id are cancelled in both the download and upload managers. The
                // status is set back to SERVER, so the next tap starts the download again.
                vaultClient.downloadManager.tasks.cancelTask(id)
                vaultClient.uploadManager.tasks.cancelTask(id)
                dbAttachment.setAttachmentStatus(DbAttachmentStatus.SERVER)
                attachmentServiceImpl.conversationItemRepository.updateItem(dbAttachment)
            }
            DbAttachmentStatus.UPLOADING -> {
                // Cancel the upload
                val attachmentServiceImpl = attachmentService as AttachmentServiceImpl
                val dbAttachment = attachmentServiceImpl.conversationItemRepository.loadAttachment(attachment.id)
                // The send is cancelled only when a request id is stored. The attachment status
                // becomes DOWNLOADED and the message status CANCELED either way, and the item is
                // saved.
                val transferId = dbAttachment.requestId
                if (transferId != null) {
                    attachmentServiceImpl.sendController.cancel(transferId)
                }
                dbAttachment.setAttachmentStatus(DbAttachmentStatus.DOWNLOADED)
                dbAttachment.setStatus(DbMessageStatus.CANCELED)
                attachmentServiceImpl.conversationItemRepository.updateItem(dbAttachment)
            }
            else -> Unit
        }
    }

    /**
     * Finds the item in messageList with the same id. It throws when no item has that id, and the
     * cast requires the match to be a CsgMessage.
     */
    fun findListItem(message: CsgMessage) =
        messageList.firstOrNull { it.id == message.id } as CsgMessage?
            ?: throw Exception("Clicked item must be in the list")

    private fun resendAttachment(attachment: CsgAttachmentMessage) {
        launch {
            messagingService.resend(attachment)
        }
    }

    private fun openAttachment(attachment: CsgAttachmentMessage) {
        // The open intent is built on the IO dispatcher and posted with no request code.
        launch(dispatchers.io) {
            val intent = intentCreator.openAttachmentIntent(attachment)
            parameters.startActivity.postValue(intent to null)
        }
    }
}

/**
 * These accessors let other code in the same module reach the presenter's internal services.
 */
internal fun permissionServiceOf(presenter: CsgMessagingPresenter) = presenter.permissionService
internal fun imageOperationsOf(presenter: CsgMessagingPresenter) = presenter.imageOperations
internal fun pinLockOf(presenter: CsgMessagingPresenter) = presenter.pinLock
internal fun intentCreatorOf(presenter: CsgMessagingPresenter) = presenter.intentCreator
