/*
 * Wires the conversation screen to its CsgMessagingPresenter: setupViews connects the list,
 * toolbar, recorder and attachment selector to presenter calls, and bindParameters observes the
 * presenter's CsgMessagingParameters and applies each posted value to the views. Input goes one
 * way, from views to the presenter, and state comes back only through those observers, all tied to
 * this activity's lifecycle. The presenter is built from the CONTACT_ID extra, and setupViews must
 * have created the adapter before a conversation list is delivered, because the list observer
 * diffs against adapter.items. Back presses and item clicks are routed through selection mode
 * first.
 */
package com.soltavia.csg4.modules.messaging

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.CsgScrollPositionListener
import com.soltavia.csg4.ItemInsertedObserver
import com.soltavia.csg4.components.CsgSecurityBannerView
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.base.CsgPresenterInitializationFailedException
import com.soltavia.csg4.modules.messaging.holder.AudioPlaybackObserver
import com.soltavia.csg4.modules.messaging.holder.CsgAudioViewBinder
import com.soltavia.csg4.modules.messaging.parameters.CsgMessagingParameters
import com.soltavia.csg4.modules.messaging.presenters.BottomContainer
import com.soltavia.csg4.modules.messaging.presenters.CsgAudioMessagingPresenter
import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingPresenter
import com.soltavia.csg4.modules.messaging.presenters.handleCameraClick
import com.soltavia.csg4.modules.messaging.presenters.handleFilesClick
import com.soltavia.csg4.modules.messaging.presenters.handleGalleryClick
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.contact.CsgContactService
import com.soltavia.csg4.services.messaging.dto.CsgMessage
import kotlinx.coroutines.launch
import org.koin.core.inject
import unnamed.AudioPreviewClickHandler
import unnamed.FileInfoObserver
import unnamed.IndicatorObserver
import unnamed.MessagingActionClickHandler
import unnamed.MessagingActionObserver
import unnamed.MessagingButtonClickHandler
import unnamed.MessagingClickListener
import unnamed.MessagingSecurityInfoObserver
import unnamed.MessagingStateObserver
import unnamed.MessagingToolbarObserver
import unnamed.QualityDialogClickListener
import unnamed.SendClickListener

/**
 * One conversation, opened with the contact's id (extra CONTACT_ID): the messages, newest at the
 * bottom, the toolbar with the contact and the call buttons (the selection's actions while
 * messages are selected), and the bottom with the chat box, the voice note recorder and preview,
 * or the warning that stands in for them.
 */
class CsgMessagingActivity : CsgActivity<CsgMessagingParameters>() {

    /**
     * Both are used only by the profile click, to turn a sender uid into a contact and open that
     * contact's page.
     */
    private val contactService: CsgContactService by inject()
    private val navigationIntents: CsgNavigationIntents by inject()
    /**
     * One instance handles every touch on the record button; an event it returns null for is not
     * passed to the presenter.
     */
    private val touchEventCreator = CsgMessagingRecordTouchEventCreator()
    /**
     * Set in setupViews; reading either one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: CsgMessagingAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * The cast holds because createPresenter only ever returns a CsgMessagingPresenter.
     */
    val messagingPresenter: CsgMessagingPresenter
        get() = presenter as CsgMessagingPresenter

    override fun getLayoutId() = R.layout.csg_messaging

    override fun createPresenter(): CsgPresenter<CsgMessagingParameters> =
        try {
            // A missing extra gives -1 as the contact id.
            CsgMessagingPresenter(intent.getLongExtra("CONTACT_ID", -1), this)
        } catch (e: Exception) {
            // Any failure while building the presenter is rethrown as an initialization failure,
            // keeping its message or falling back to a fixed text when the message is null.
            throw CsgPresenterInitializationFailedException(e.message ?: "No conversation")
        }

    override fun setupViews() {
        val presenter = messagingPresenter
        adapter = CsgMessagingAdapter(itemListeners(presenter), this)
        // reverseLayout puts position 0 at the bottom, so the first item of a newest-first list is
        // drawn at the bottom and older items stack above it.
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        val list = findViewById<RecyclerView>(R.id.messages_list)
        list.layoutManager = layoutManager
        list.adapter = adapter
        // Insertions are reported to the scroll presenter, and each scroll change is reported with
        // the current item count, so the scroll presenter has the list size when it works out the
        // position.
        adapter.registerAdapterDataObserver(ItemInsertedObserver { presenter.scrollPresenter.onItemsInserted(it) })
        list.setOnScrollChangeListener(CsgScrollPositionListener(list, layoutManager) {
            presenter.scrollPresenter.onScrollPositionChanged(it, adapter.itemCount)
        })

        // Goes through onBackPressed so an active selection is cleared instead of the screen
        // closing.
        findViewById<View>(R.id.toolbar_left_icon).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.hide_chat_layout).setOnClickListener(MessagingClickListener(0, this))
        findViewById<View>(R.id.name_layout).setOnClickListener(MessagingClickListener(1, this))
        findViewById<View>(R.id.image_layout).setOnClickListener(MessagingClickListener(2, this))
        click(R.id.toolbar_delete, MessagingActionClickHandler(0, this))
        click(R.id.toolbar_copy, MessagingActionClickHandler(1, this))
        click(R.id.send_button, MessagingActionClickHandler(2, this))
        click(R.id.toolbar_call, MessagingActionClickHandler(4, this))
        click(R.id.toolbar_video, MessagingActionClickHandler(5, this))
        click(R.id.toolbar_export) { presenter.onExportClick() }
        click(R.id.toolbar_forward) { presenter.openContactSelect() }
        click(R.id.stop_recording_button, MessagingButtonClickHandler(0, this))
        click(R.id.cancel_recording_button, MessagingButtonClickHandler(1, this))
        click(R.id.recording_text, MessagingButtonClickHandler(2, this))
        click(R.id.preview_play, AudioPreviewClickHandler(0, this))
        click(R.id.preview_send, AudioPreviewClickHandler(1, this))
        click(R.id.preview_discard, AudioPreviewClickHandler(2, this))
        // The bottom indicator only asks the scroll presenter to scroll; the actual scroll comes
        // back as a scrollRequest.
        click(R.id.bottom_indicator) { presenter.scrollPresenter.scrollToBottom() }
        setupRecordButton(presenter)
        val selector = findViewById<CsgAttachmentSelectorView>(R.id.attachment_selector)
        click(R.id.attach_button) { selector.toggle() }
        selector.setOnCloseListener { selector.toggle() }
        // The selector closes before the handler runs, and the handler runs inside
        // presenter.launch, so it belongs to the presenter's coroutine scope, not to the click.
        selector.setOnSelectListener { type ->
            selector.toggle()
            presenter.launch {
                when (type) {
                    AttachmentSelectType.CAMERA -> handleCameraClick(presenter)
                    AttachmentSelectType.GALLERY -> handleGalleryClick(presenter)
                    AttachmentSelectType.FILES -> handleFilesClick(presenter)
                }
            }
        }
    }

    /**
     * The touch listener consumes events without calling performClick, which the lint check would
     * otherwise flag.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupRecordButton(presenter: CsgMessagingPresenter) {
        findViewById<View>(R.id.recording_button).setOnTouchListener { _, event ->
            touchEventCreator.createTouchEvent(event, windowManager)?.let { presenter.onRecordTouchEvent(it) }
            // Returning true consumes every event, so the button keeps getting the rest of the
            // gesture even when an event produced nothing for the presenter.
            true
        }
    }

    override fun bindParameters(parameters: CsgMessagingParameters) {
        parameters.toolbarTitle.observe(this, MessagingToolbarObserver(0, this))
        parameters.toolbarSubtitle.observe(this, MessagingToolbarObserver(1, this))
        parameters.voiceCallVisible.observe(this, MessagingToolbarObserver(2, this))
        parameters.videoCallVisible.observe(this, MessagingToolbarObserver(3, this))
        parameters.avatars.observe(this, MessagingToolbarObserver(4, this))

        // Observers for the selection toolbar; they only act while messages are selected.
        val selection = parameters.selectionParameters
        selection.deleteEnabled.observe(this, MessagingActionObserver(0, this))
        selection.copyEnabled.observe(this, MessagingActionObserver(1, this))
        selection.selectionEnabled.observe(this, MessagingActionObserver(2, this))
        selection.forwardEnabled.observe(this, MessagingActionObserver(3, this))
        selection.selectionEnabled.observe(this, MessagingActionObserver(4, this))
        // The count is shown as a plain number.
        selection.selectedCount.observe(this, Observer { findViewById<TextView>(R.id.selected_count).text = it.toString() })
        parameters.toastMessage.observe(this, MessagingActionObserver(5, this))
        parameters.messageEvent.observe(this, MessagingActionObserver(6, this))
        // With no request code the intent goes to the action observer; with one it is started for
        // a result, so the reply comes back to this activity.
        parameters.startActivity.observe(this, Observer { (intent, requestCode) ->
            if (requestCode == null) MessagingActionObserver<Any>(7, this).onChanged(intent)
            else startActivityForResult(intent, requestCode)
        })
        parameters.activityRequestEvent.observe(this, Observer { startActivityForResult(it.first, it.second) })
        parameters.errorMessageEvent.observe(this, MessagingStateObserver(4, this))

        parameters.conversationDiff.observe(this, Observer { (items, _) ->
            // Lists posted in quick succession, or while the screen is stopped, reach it as the
            // last one alone, so its changes are taken against the list the adapter shows.
            val diff = DiffUtil.calculateDiff(CsgMessagingDiffCallback(items, adapter.items))
            // The adapter must hold the new list before the updates are dispatched: if old is [b,
            // c] and new is [a, b, c], the diff reports an insert at 0, and binding that position
            // must already read a.
            adapter.items = items
            diff.dispatchUpdatesTo(adapter)
        })
        // Only the rows whose selection changed are rebound, not the whole list.
        parameters.selectedPositions.observe(this, Observer { positions -> positions.forEach { adapter.notifyItemChanged(it) } })
        // Each posted draft replaces whatever is in the chat box.
        parameters.draftText.observe(this, Observer { findViewById<EditText>(R.id.chat_box).setText(it) })
        parameters.warningText.observe(this, Observer { findViewById<TextView>(R.id.warning_text).setText(it) })
        parameters.bottomContainer.observe(this, Observer { showBottomContainer(it) })
        parameters.securityInfo.observe(this, MessagingSecurityInfoObserver(0, this))
        parameters.securityInfoState.observe(this, MessagingSecurityInfoObserver(1, this))
        // Each posted value opens a new dialog.
        parameters.qualityDialog.observe(this, Observer { showQualityDialog(it) })
        // Gallery and files share the externalContent flag; the camera has its own.
        parameters.systemPropertiesEvent.observe(this, Observer { (externalContent, camera) ->
            val selector = findViewById<CsgAttachmentSelectorView>(R.id.attachment_selector)
            selector.setTypeVisibility(AttachmentSelectType.GALLERY, externalContent)
            selector.setTypeVisibility(AttachmentSelectType.FILES, externalContent)
            selector.setTypeVisibility(AttachmentSelectType.CAMERA, camera)
        })
        // Asks for the system properties once the observer above is in place.
        messagingPresenter.postSystemProperties()

        val scroll = parameters.scrollParameters
        scroll.scrollLocked.observe(this, IndicatorObserver(1, this))
        // The indicator observer gets true only when autoScroll is exactly false; true and null
        // both give false.
        scroll.autoScroll.observe(this, Observer { IndicatorObserver<Boolean>(0, this).onChanged(it == false) })
        scroll.scrollRequest.observe(this, Observer { request ->
            val list = findViewById<RecyclerView>(R.id.messages_list)
            // A null request scrolls nothing.
            if (request == null) return@Observer
            // Smooth requests animate; the others jump straight to the position.
            if (request.smooth) list.smoothScrollToPosition(request.position) else list.scrollToPosition(request.position)
        })

        val audio = parameters.audioParameters
        // The locked flag goes to two observers, once as it is and once negated, and the text
        // resource to a third.
        audio.recordingState.observe(this, Observer { (locked, text) ->
            MessagingStateObserver<Boolean>(0, this).onChanged(locked)
            MessagingStateObserver<Int>(1, this).onChanged(text)
            MessagingStateObserver<Boolean>(5, this).onChanged(!locked)
        })
        // progress has two observers: this one shows it formatted through formatDuration, and the
        // preview observer below uses it for playback.
        audio.progress.observe(this, Observer { MessagingStateObserver<String>(2, this).onChanged(CsgAudioMessagingPresenter.formatDuration(it)) })
        // The voice note stopped into the preview lasts as long as the recording ran; its play
        // button and seek bar follow its playback.
        val preview = CsgAudioViewBinder(findViewById(R.id.preview_progress), findViewById(R.id.preview_play), findViewById(R.id.preview_duration))
        audio.progress.observe(this, AudioPlaybackObserver(0, preview))
        // Each new file path adds an observer to the preview's selection state; when there is no
        // preview or no state, the safe-call chain does nothing.
        audio.filePath.observe(this, Observer { messagingPresenter.audioPresenter.preview?.selectionState?.observe(this, AudioPlaybackObserver(1, preview)) })
        audio.errorMessage.observe(this, MessagingStateObserver(4, this))
    }

    /** Shows the part of the bottom that [container] names; the screen stays on while recording. */
    private fun showBottomContainer(container: BottomContainer) {
        // container is one value, so at most one of these flags is true.
        val chat = container == BottomContainer.CHAT
        val recording = container == BottomContainer.VOICE_NOTE_RECORD
        val preview = container == BottomContainer.VOICE_NOTE_PREVIEW
        findViewById<View>(R.id.chat_box).visibility = ViewGroupUtilsApi14.c(chat)
        findViewById<View>(R.id.send_button).visibility = ViewGroupUtilsApi14.c(chat)
        findViewById<View>(R.id.recording_layout).visibility = ViewGroupUtilsApi14.c(recording)
        findViewById<View>(R.id.preview_layout).visibility = ViewGroupUtilsApi14.c(preview)
        findViewById<View>(R.id.preview_send).visibility = ViewGroupUtilsApi14.c(preview)
        findViewById<View>(R.id.warning_text).visibility = ViewGroupUtilsApi14.c(container == BottomContainer.WARNING)
        // The record button shows in both chat and recording. For VOICE_NOTE_RECORD the recording
        // layout and record button show, while the chat box, send button, preview and warning are
        // hidden.
        findViewById<View>(R.id.recording_button).visibility = ViewGroupUtilsApi14.c(chat || recording)
        // Outside recording the stop button is always hidden; during recording its visibility is
        // left to the observers that follow the recording state.
        if (!recording) findViewById<View>(R.id.stop_recording_button).visibility = View.GONE
        MessagingStateObserver<Boolean>(3, this).onChanged(recording)
    }

    /** The image quality picked in the quality dialog: full, medium or low. */
    fun getQualityScale(radioGroup: RadioGroup): Float = when (radioGroup.checkedRadioButtonId) {
        // Medium halves the image scale and low quarters it; with nothing checked the id is -1,
        // which falls to full scale, 1f.
        R.id.quality_medium -> 0.5f
        R.id.quality_low -> 0.25f
        else -> 1f
    }

    private fun showQualityDialog(dialog: CsgMessagingParameters.QualityDialog) {
        // Inflated with no parent, since the AlertDialog gives the view its container.
        val view = layoutInflater.inflate(R.layout.csg_quality_dialog, null)
        // Registered again on each dialog shown; bindQualityDialog removes these observers.
        dialog.image.observe(this, FileInfoObserver(1, this, view))
        dialog.title.observe(this, FileInfoObserver(0, this, view))
        listOf(R.id.quality_high, R.id.quality_medium, R.id.quality_low).forEach {
            // All three quality buttons share the same listener type and the same dialog view.
            view.findViewById<View>(it).setOnClickListener(SendClickListener(0, this, view))
        }
        // The positive button sends all and the negative sends one, each listener getting the view
        // and the dialog it acts on.
        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton(R.string.send_all, QualityDialogClickListener(1, this, view, dialog))
            .setNegativeButton(R.string.send, QualityDialogClickListener(0, this, view, dialog))
            .show()
    }

    /** The dialog's preview and size stop following it once it is answered. */
    fun bindQualityDialog(dialog: CsgMessagingParameters.QualityDialog) {
        // removeObservers(this) removes every observer this activity owns on these two values, not
        // only those added by showQualityDialog.
        dialog.image.removeObservers(this)
        dialog.title.removeObservers(this)
    }

    fun showSecurityInfo(info: CsgSecurityInfo) {
        // The banner is made visible here, and nothing in this class hides it again.
        findViewById<CsgSecurityBannerView>(R.id.security_info_banner).apply {
            setSecurityInfo(info)
            visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        val presenter = messagingPresenter
        // In selection mode a back press only clears the selection; the screen closes on the next
        // press.
        if (presenter.selectionPresenter.isSelectionMode) {
            presenter.selectionPresenter.clearSelection(presenter.messageList)
        } else {
            super.onBackPressed()
        }
    }

    private fun itemListeners(presenter: CsgMessagingPresenter): CsgMessagingItemListeners {
        val selection = presenter.selectionPresenter
        // Each toggle finds the message's list item in the presenter's current list before
        // toggling it.
        val toggle = { message: CsgMessage -> selection.toggleSelection(presenter.messageList, presenter.findListItem(message)) }
        // Text and background clicks do something only in selection mode, where they toggle the
        // message.
        val toggleWhileSelecting = { message: CsgMessage -> if (selection.isSelectionMode) toggle(message) }
        // A long press always toggles, in selection mode or not. A call item click toggles in
        // selection mode and otherwise starts a call with false. A profile click with a null uid,
        // or a uid with no contact, opens nothing.
        return CsgMessagingItemListeners(
            onLinkClick = { message, link -> presenter.openLinkInBrowser(message, link) },
            onLongClick = toggle,
            onCallClick = { message -> if (selection.isSelectionMode) toggle(message) else presenter.startCall(false) },
            onTextClick = toggleWhileSelecting,
            onAttachmentClick = { presenter.onAttachmentClicked(it) },
            onAudioClick = { presenter.playAudioMessage(it) },
            onAudioBarClick = { message, progress -> presenter.onAudioMessageClick(message, progress) },
            onProfileClick = { uid ->
                uid?.let { contactService.getContact(it) }?.let { startActivity(navigationIntents.createContactIntent(this, it.id)) }
            },
            onBackgroundClick = toggleWhileSelecting
        )
    }

    /**
     * Shorthand for setting a click listener by view id; the id must exist in csg_messaging or
     * findViewById returns null and the call fails.
     */
    private fun click(id: Int, listener: (View) -> Unit) {
        findViewById<View>(id).setOnClickListener(listener)
    }
}
