/*
 * Applies a (playing, position) pair to an audio row. It shows the pause icon while playing and
 * the play icon otherwise, then moves the progress display.
 */
package com.soltavia.csg4.modules.messaging.holder

import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R

internal class CsgAudioViewHolderObserver<T>(val holder: CsgAudioViewHolder) : Observer<T> {

    override fun onChanged(value: T) {
        val pair = value as Pair<Boolean, Int>
        holder.binder.playButton.setImageResource(if (pair.first) R.drawable.ic_pause else R.drawable.ic_play)
        holder.binder.updateProgress(pair.second)
    }
}
