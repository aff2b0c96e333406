/*
 * Holds the message list's scroll state: a nullable auto-scroll flag, a lock flag, and one-shot
 * scroll requests.
 */
package com.soltavia.csg4.modules.messaging.parameters

import androidx.lifecycle.MutableLiveData

import com.soltavia.csg4.modules.messaging.presenters.CsgMessagingScrollRequest
import com.hadilq.liveevent.LiveEvent

class CsgMessagingScrollParameters {
    val autoScroll = MutableLiveData<Boolean?>()
    val scrollLocked = MutableLiveData<Boolean>()
    val scrollRequest = LiveEvent<CsgMessagingScrollRequest?>()
}
