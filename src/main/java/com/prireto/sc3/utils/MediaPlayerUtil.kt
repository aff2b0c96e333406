package com.prireto.sc3.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.transition.ViewGroupUtilsApi14

/**
 * Plays one sound at a time (a ringtone, a tone); a new one stops the last.
 */
class MediaPlayerUtil(private val context: Context) {

    private var player: MediaPlayer? = null

    @Synchronized
    fun play(uri: Uri, loop: Boolean, streamType: Int, volume: Float) {
        stop()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            @Suppress("DEPRECATION")
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            // a sound that can't be played is left out
            ViewGroupUtilsApi14.a(this, "Cannot play $uri", e)
        }
    }

    @Synchronized
    fun stop() {
        player?.run {
            try {
                stop()
            } catch (e: IllegalStateException) {
                // never started
            }
            release()
        }
        player = null
    }
}
