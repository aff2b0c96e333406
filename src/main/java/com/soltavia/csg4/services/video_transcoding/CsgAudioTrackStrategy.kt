package com.soltavia.csg4.services.video_transcoding

import android.media.MediaFormat

import com.otaliastudios.transcoder.common.TrackStatus
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy

/**
 * Same as the default audio strategy, except that an empty input list returns ABSENT before
 * reaching the parent.
 */
class CsgAudioTrackStrategy(options: DefaultAudioStrategy.Options) : DefaultAudioStrategy(options) {
    override fun createOutputFormat(inputFormats: MutableList<MediaFormat>, outputFormat: MediaFormat): TrackStatus {
        // Without any input audio track there is no audio track to write
        if (inputFormats.isEmpty()) {
            return TrackStatus.ABSENT
        }

        return super.createOutputFormat(inputFormats, outputFormat)
    }
}
