/*
 * Keeps an audio row's seek bar and duration label in step with playback. setDuration sets the
 * bar's range and the stored total length, so it needs to run before progress updates.
 * updateProgress shows that total whenever the position is zero or less, and the elapsed time
 * otherwise.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Audio Information including progress updates
 */
class CsgAudioViewBinder(
    private val seekBar: SeekBar,
    val playButton: ImageView,
    private val durationText: TextView) {

    private var maxDuration = 0

    fun setDuration(duration: Int) {
        maxDuration = duration
        seekBar.max = maxDuration
        /* show it in mm:ss format */
        val textValue: String = formatTime(if (maxDuration <= 0) maxDuration else duration)
        durationText.text = textValue
    }

    fun updateProgress(position: Int) {
        seekBar.progress = position
        /* show it in mm:ss format */
        val textValue: String = formatTime(if (position <= 0) maxDuration else position)
        durationText.text = textValue
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds, each zero-padded. For example,
     * 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02:05".
     */
    private fun formatTime(millis: Int): String {
        return String.format(
            Locale.US,
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis.toLong()), TimeUnit.MILLISECONDS.toSeconds(
                millis.toLong()
            ) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(millis.toLong())
            )
        )
    }
}
