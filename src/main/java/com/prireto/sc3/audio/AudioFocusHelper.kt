package com.prireto.sc3.audio

import android.content.Context
import android.media.AudioManager
import com.prireto.sc3.MainApplication

/**
 * Takes the audio focus for a call's stream; the call's audio gives it up on disconnect.
 */
class AudioFocusHelper : AudioManager.OnAudioFocusChangeListener {

    val audioManager = MainApplication.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** True when the focus is granted. */
    @Suppress("DEPRECATION")
    fun setAudioFocus(streamType: Int): Boolean =
        audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED

    override fun onAudioFocusChange(focusChange: Int) {
    }
}
