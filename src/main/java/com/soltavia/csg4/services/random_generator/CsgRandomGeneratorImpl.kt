package com.soltavia.csg4.services.random_generator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.Executors

/**
 * The app's random source: the system's secure generator for bytes and seeds, and microphone
 * samples recorded in the background into [entropyStream], which sCore feeds to the crypto engine
 * as seeds.
 */
class CsgRandomGeneratorImpl(private val context: Context) {
    private val random = SecureRandom()
    private val recorder = Executors.newSingleThreadExecutor()
    val entropyStream = ByteArrayOutputStream()

    fun generateBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

    fun generateSeed(count: Int): ByteArray = random.generateSeed(count)

    /** Records in the background until [count] more bytes of samples are in [entropyStream]. */
    fun collectEntropy(count: Int) {
        recorder.execute {
            val audio = openMicrophone() ?: return@execute
            try {
                audio.startRecording()
                val buffer = ByteArray(BUFFER_SIZE)
                var collected = 0
                while (collected < count) {
                    val read = audio.read(buffer, 0, minOf(buffer.size, count - collected))
                    if (read <= 0) break
                    entropyStream.write(buffer, 0, read)
                    collected += read
                }
            } finally {
                audio.release()
            }
        }
    }

    /** True when the app may record and the microphone gives samples. */
    fun canAccessMicrophone(): Boolean {
        val audio = openMicrophone() ?: return false
        return try {
            audio.startRecording()
            audio.read(ByteArray(BUFFER_SIZE), 0, BUFFER_SIZE) > 0
        } catch (e: IllegalStateException) {
            false
        } finally {
            audio.release()
        }
    }

    private fun openMicrophone(): AudioRecord? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return null
        val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BUFFER_SIZE)
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        if (audio.state == AudioRecord.STATE_INITIALIZED) return audio
        audio.release()
        return null
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val BUFFER_SIZE = 4096
    }
}
