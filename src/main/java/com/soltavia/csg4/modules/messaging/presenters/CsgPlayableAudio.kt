package com.soltavia.csg4.modules.messaging.presenters

import androidx.lifecycle.MutableLiveData

/**
 * Audio the conversation screen can play: a received or sent audio message, or the voice note
 * being previewed. Its state is whether it plays and where it stands, in milliseconds.
 */
interface CsgPlayableAudio {
    val selectionState: MutableLiveData<Pair<Boolean, Int>>
}
