package com.soltavia.csg4.services.attachment

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/** What the app reads from audio files. */
class CsgAudioOperations(private val context: Context) {

    /** The audio's length in milliseconds; 0 when the file gives none. */
    fun getDuration(uri: Uri): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
        } catch (e: RuntimeException) {
            0
        } finally {
            retriever.release()
        }
    }
}
