/*
 * Observer shared by two LiveData feeds of an audio message view, where kind picks how each value
 * is read and owner must be a CsgAudioViewBinder. Kind 0 passes an Int to setDuration. Kind 1
 * takes a Pair whose Boolean chooses the pause icon when true and the play icon otherwise, and
 * whose Int goes to updateProgress.
 */
package com.soltavia.csg4.modules.messaging.holder

import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.messaging.holder.CsgAudioViewBinder

/**
 * Updates an audio message view binder from observed values
 */
class AudioPlaybackObserver<T>(val kind: Int, val owner: Any) : Observer<T> {
    override fun onChanged(item: T) {
        // Any kind other than 0 or 1 throws NullPointerException on the first value.
        when (kind) {
            0 -> {
                item as Int
                owner as CsgAudioViewBinder
                owner.setDuration(item)
            }
            1 -> {
                item as Pair<*, *>
                owner as CsgAudioViewBinder
                owner.playButton.setImageResource(if (item.first as Boolean) {
                    R.drawable.ic_pause
                } else {
                    R.drawable.ic_play
                })
                owner.updateProgress(item.second as Int)
            }
            else -> throw NullPointerException()
        }
    }
}
