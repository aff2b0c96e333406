/*
 * Holds selection-mode state for the message list. Enabled actions and select-all persist as
 * LiveData, while the selected count, action requests and intent results are one-shot events.
 */
package com.soltavia.csg4.modules.messaging.parameters

import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.hadilq.liveevent.LiveEvent

class CsgMessagingSelectionParameters {
    val intentResult = LiveEvent<Intent?>()
    val selectionEnabled = MutableLiveData<Boolean>()
    val selectAll = MutableLiveData<Boolean>()
    val deleteEnabled = MutableLiveData<Boolean>()
    val forwardEnabled = MutableLiveData<Boolean>()
    val copyEnabled = MutableLiveData<Boolean>()
    val selectedCount = LiveEvent<Int>()
    val actionRequest = LiveEvent<Int>()
}
