package com.soltavia.csg4.services.video_transcoding

import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategies
import com.soltavia.csg4.CsgPaths
import java.io.File

/** Re-encodes a video to 720p before it is sent, so that it is smaller to upload. */
class CsgVideoTranscoder {

    /**
     * The transcoded copy of the video at path, in the attachment buffer; the video itself when it
     * can't be transcoded (a caller sending the smaller of the two then sends the original).
     */
    fun transcode(path: String): File {
        val output = File(CsgPaths.getAttachmentBufferDir(), "transcoded_${System.currentTimeMillis()}.mp4")
        val succeeded = try {
            Transcoder.into(output.path)
                .addDataSource(path)
                .setVideoTrackStrategy(DefaultVideoStrategies.for720x1280())
                .setAudioTrackStrategy(CsgAudioTrackStrategy(DefaultAudioStrategy.builder().options()))
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(progress: Double) {}
                    override fun onTranscodeCompleted(successCode: Int) {}
                    override fun onTranscodeCanceled() {}
                    override fun onTranscodeFailed(exception: Throwable) {}
                })
                .transcode().get()
            true
        } catch (e: Exception) {
            false
        }
        if (succeeded && output.length() > 0) return output
        output.delete()
        return File(path)
    }
}
