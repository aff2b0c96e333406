/*
 * Groups audio recording and playback signals. MutableLiveData fields keep their latest value for
 * new observers, while LiveEvent fields are one-shot and not replayed to later subscribers.
 */
package com.soltavia.csg4.modules.messaging.parameters

import androidx.lifecycle.MutableLiveData

import com.hadilq.liveevent.LiveEvent

class CsgAudioMessagingParameters {
    val progress = MutableLiveData<Int>()
    val stopRequest = LiveEvent<Boolean>()
    val errorMessage = LiveEvent<String>()
    val playRequest = LiveEvent<Boolean>()
    val filePath = LiveEvent<String>()
    val sendRequest = LiveEvent<Boolean>()
    val cancelRequest = LiveEvent<Boolean>()
    val recordingState = MutableLiveData<Pair<Boolean, Int>>()
    val volume = MutableLiveData<Int>()
}
