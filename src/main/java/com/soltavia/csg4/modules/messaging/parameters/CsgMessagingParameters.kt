package com.soltavia.csg4.modules.messaging.parameters

import android.content.Intent
import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil

import com.soltavia.csg4.modules.base.CsgParameters
import com.soltavia.csg4.modules.messaging.presenters.BottomContainer
import com.soltavia.csg4.services.call.CsgSecurityInfo
import com.soltavia.csg4.services.messaging.dto.CsgConversationItem
import com.hadilq.liveevent.LiveEvent

/**
 * Holds the messaging screen's observable state. Audio, scroll and selection state live in the
 * three holders passed in.
 */
class CsgMessagingParameters(
    val audioParameters: CsgAudioMessagingParameters,
    val scrollParameters: CsgMessagingScrollParameters,
    val selectionParameters: CsgMessagingSelectionParameters
    ): CsgParameters<CsgMessagingParameters>() {

    val toolbarTitle = MutableLiveData<String>()
    val toolbarSubtitle = MutableLiveData<String>()
    val voiceCallVisible = MutableLiveData<Boolean>()
    val videoCallVisible = MutableLiveData<Boolean>()
    /** The contact's picture: its address and its key. */
    val avatars = MutableLiveData<Map<String?, ByteArray?>>()
    val unreadCount = MutableLiveData<Int>()
    /**
     * A null value means no bytes, which CsgThumbnailBinder shows as the placeholder.
     */
    val thumbnails = MutableLiveData<Map<String, ByteArray?>>()
    val draftText = MutableLiveData<String>()
    val sendEnabled = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    val dialogState = LiveEvent<Pair<Boolean, Boolean>>()
    val qualityDialog = LiveEvent<QualityDialog>()
    /**
     * The list and its diff travel together, so the diff is always applied to the list it was
     * computed for.
     */
    val conversationDiff = LiveEvent<Pair<List<CsgConversationItem>, DiffUtil.DiffResult>>()
    val selectedPositions = LiveEvent<List<Int>>()
    val scrollToBottom = LiveEvent<Boolean>()
    val editable = MutableLiveData<Boolean>()
    val selectionMode = MutableLiveData<Boolean>()
    val bottomContainer = LiveEvent<BottomContainer>()
    /** The text, a string resource, that the bottom shows in place of the chat box. */
    val warningText = MutableLiveData<Int>()
    /** An activity to start, and the request code its result comes back under (none: no result). */
    val startActivity = LiveEvent<Pair<Intent, Int?>>()
    val activityRequestEvent = LiveEvent<Pair<Intent, Int>>()
    /** A short message (a string resource) shown as a toast, or in the screen's snackbar. */
    val toastMessage = LiveEvent<Int>()
    val messageEvent = LiveEvent<Int>()
    /** Whether external content may be picked, and whether the device has a camera. */
    val systemPropertiesEvent = LiveEvent<Pair<Boolean, Boolean>>()
    /**
     * A one-shot event that may carry null. securityInfoState keeps the latest non-null value for
     * new observers.
     */
    val securityInfo = LiveEvent<CsgSecurityInfo?>()
    val securityInfoState = MutableLiveData<CsgSecurityInfo>()

    /**
     * Fields are LiveData, so title and image can still change after the dialog event is sent.
     */
    class QualityDialog {
        val title = MutableLiveData<String>()
        val image = MutableLiveData<Bitmap?>()
    }
}
