/*
 * Sends seek bar drags to the listeners' audio bar click handler, with the audio message and the
 * new progress. Starting and stopping tracking do nothing.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.widget.SeekBar
import com.soltavia.csg4.modules.messaging.CsgMessagingItemListeners
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO

internal class CsgAudioSeekBarListener(val listeners: CsgMessagingItemListeners, val dto: CsgAudioMessageDTO) : SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set by code, as in CsgAudioViewBinder.updateProgress, arrives with fromUser
        // false and is not sent on.
        if (fromUser)
            listeners.onAudioBarClick(dto, progress)
    }
}
