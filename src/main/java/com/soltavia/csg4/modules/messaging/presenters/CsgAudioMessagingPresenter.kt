/*
 * Drives voice-note recording and audio playback for one conversation. Touch events from the
 * record button go through handleTouchEvent, which starts the Recorder, locks it or stops it.
 * stopRecording then deletes the file, sends it as an audio/mp4 attachment, or keeps it as a
 * VoiceNotePreview. One Player serves both stored audio messages and the preview: play stops
 * whatever was playing, decrypts a message's attachment to a file and records the item in
 * playingAudio. Player ticks go through playbackEvents to playbackListener, which posts play state
 * and position only to the selectionState of the item in playingAudio.
 */
package com.soltavia.csg4.modules.messaging.presenters

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.rtstack.GSMCallState
import com.prireto.sc3.storage.StorageAgent
import com.prireto.sc3.storage.dao.DbAttachment
import com.soltavia.csg4.CsgPaths
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEvent
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEventLocation
import com.soltavia.csg4.modules.messaging.CsgMessagingRecordTouchEventType
import com.soltavia.csg4.modules.messaging.parameters.CsgAudioMessagingParameters
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import com.soltavia.csg4.services.attachment.CsgAttachmentService
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.messaging.CsgMessagingService
import com.soltavia.csg4.services.messaging.dto.CsgAudioMessageDTO
import com.soltavia.csg4.services.messaging.send.request.CsgSendRequestFactory
import kotlinx.coroutines.runBlocking
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.util.Locale

/**
 * Voice notes and audio messages on the conversation screen. The record button is held to record;
 * sliding up locks the recording, sliding left drops it. Let go unlocked, the note is sent; a
 * locked one is stopped into a preview that is played, sent or discarded. [conversationId] is the
 * contact id that keys the conversation.
 */
class CsgAudioMessagingPresenter(private val conversationId: Long) : KoinComponent {

    private val messagingService: CsgMessagingService by inject()
    private val sendRequestFactory: CsgSendRequestFactory by inject()
    private val conversationService: CsgConversationService by inject()
    private val attachmentService: CsgAttachmentService by inject()
    private val storageAgent: StorageAgent by inject()

    val parameters = CsgAudioMessagingParameters()

    /**
     * Told which bottom panel to show: the chat input, the recording bar or the preview. Unlike
     * the posted parameters, it is called directly on the caller's thread.
     */
    var bottomContainerListener: (BottomContainer) -> Unit = {}

    val recorder = Recorder()
    val player = Player()
    val playbackController: Player
        get() = player

    /** Where the audio playing stands: whether it plays, and its position. */
    val playbackEvents = CsgSimpleEventDispatcher<Pair<Boolean, Int>>()
    /**
     * playingAudio is read when each event arrives, so the state follows play and stopPlayback as
     * they change it. With nothing playing, the event is dropped.
     */
    val playbackListener: (Pair<Boolean, Int>) -> Unit = { state -> playingAudio?.selectionState?.postValue(state) }

    /**
     * Set once the finger slides into the lock area. While set, MOVE and RELEASE are ignored, so
     * only a call to stopRecording from outside handleTouchEvent ends the recording.
     */
    var isLocked = false
        private set

    /**
     * Non-null while a stopped note waits. PRESS starts no new recording until the note is sent or
     * cleared.
     */
    var preview: VoiceNotePreview? = null
        private set

    /**
     * The item the player was last started on; null after stopPlayback or a failed start. Messages
     * are also matched by id, so a fresh DTO for the same message counts as the one playing.
     */
    var playingAudio: CsgPlayableAudio? = null
        private set

    val isPlaying: Boolean
        get() = player.isPlaying

    /**
     * An incoming call makes the recorder call onCancelled, which discards the note because
     * wasCancelled is true. The recorder's one-second ticks feed the progress timer.
     */
    init {
        playbackEvents.addListener(playbackListener)
        player.listener = playbackEvents::dispatch
        recorder.onCancelled = { stopRecording(wasCancelled = true, userInteraction = false) }
        recorder.onTick = { parameters.progress.postValue(it) }
    }

    /**
     * PRESS starts only when nothing is recording and no preview waits. MOVE matters only while
     * recording unlocked: the lock area locks, and the cancel area discards at once. RELEASE while
     * unlocked sends the note, or discards it when the release is over the cancel area. A release
     * after locking does nothing.
     */
    fun handleTouchEvent(event: CsgMessagingRecordTouchEvent) {
        when (event.type) {
            CsgMessagingRecordTouchEventType.PRESS -> if (!recorder.isRecording && preview == null) startRecording()
            CsgMessagingRecordTouchEventType.MOVE -> if (recorder.isRecording && !isLocked) {
                when (event.location) {
                    CsgMessagingRecordTouchEventLocation.LOCK_AREA -> lock()
                    CsgMessagingRecordTouchEventLocation.CANCEL_AREA -> stopRecording(wasCancelled = true, userInteraction = true)
                    else -> Unit
                }
            }
            CsgMessagingRecordTouchEventType.RELEASE -> if (recorder.isRecording && !isLocked) {
                stopRecording(wasCancelled = event.location == CsgMessagingRecordTouchEventLocation.CANCEL_AREA, userInteraction = true)
            }
        }
    }

    /**
     * Playback is stopped before recording starts. The file is named by the current time in
     * milliseconds, as <millis>_vn.m4a, in the cached attachments dir. On failure only the error
     * is posted; the lock and the panel stay as they were.
     */
    private fun startRecording() {
        stopPlayback()
        val file = File(CsgPaths.getCachedAttachmentsDir(), "${System.currentTimeMillis()}_vn.m4a")
        if (!recorder.start(file)) {
            parameters.errorMessage.postValue(recorder.errorText)
            return
        }
        isLocked = false
        // The Boolean is false here: not locked yet, so the slide-to-cancel hint shows. lock posts
        // true with the locked text.
        parameters.recordingState.postValue(false to R.string.slide_to_cancel)
        bottomContainerListener(BottomContainer.VOICE_NOTE_RECORD)
    }

    private fun lock() {
        isLocked = true
        parameters.recordingState.postValue(true to R.string.recording_locked)
    }

    /**
     * A cancelled note is thrown away; one let go of is sent; one stopped with the stop button
     * becomes the preview.
     */
    fun stopRecording(wasCancelled: Boolean, userInteraction: Boolean) {
        // recorder.stop gives null when nothing was recording, when stopping threw, or when the
        // file is missing or empty. All of these take the cancel path, so a press too short to
        // record anything never sends. stopRequest is posted in every case.
        val file = recorder.stop()
        isLocked = false
        parameters.stopRequest.postValue(true)
        if (wasCancelled || file == null) {
            file?.delete()
            parameters.cancelRequest.postValue(true)
            bottomContainerListener(BottomContainer.CHAT)
        } else if (userInteraction) {
            bottomContainerListener(BottomContainer.CHAT)
            send(file)
        } else {
            preview = VoiceNotePreview(file)
            parameters.filePath.postValue(file.path)
            bottomContainerListener(BottomContainer.VOICE_NOTE_PREVIEW)
        }
    }

    fun hasPreview() = preview != null

    /**
     * Playback stops only if the preview itself plays, so another message keeps playing.
     * clearPreview runs before sending, which puts the chat panel back and lets a new PRESS
     * record.
     */
    fun sendPreview() {
        val note = preview ?: return
        if (playingAudio == note) stopPlayback()
        clearPreview()
        parameters.sendRequest.postValue(true)
        send(note.file)
    }

    fun clearPreview() {
        preview = null
        bottomContainerListener(BottomContainer.CHAT)
    }

    /**
     * Looks up the conversation keyed by the contact id, then blocks the calling thread in
     * runBlocking until messagingService.send returns. The local file is deleted only after that.
     */
    private fun send(file: File) {
        val conversation = conversationService.getConversation(conversationId)
        runBlocking {
            messagingService.send(sendRequestFactory.attachmentRequest(file.name, Uri.fromFile(file), conversation.id, "audio/mp4"))
        }
        file.delete()
    }

    /** Plays the message from its start, or pauses it when it is the one playing. */
    fun playAudio(audio: CsgAudioMessageDTO) {
        // A match by reference or by message id toggles the one playing; any other message starts
        // at 0 ms.
        if (playingAudio == audio || (playingAudio as? CsgAudioMessageDTO)?.id == audio.id) {
            togglePlayback(playingAudio!!)
        } else {
            play(audio, 0)
        }
    }

    /** Plays the message from [position], in milliseconds, as the seek bar was moved to. */
    fun onAudioClick(audio: CsgAudioMessageDTO, position: Int) {
        // For the message already loaded, only the position moves. Any other message is decrypted
        // and started at that position.
        if ((playingAudio as? CsgAudioMessageDTO)?.id == audio.id) {
            player.seekTo(position)
        } else {
            play(audio, position)
        }
    }

    /**
     * A different item starts from 0. The same item pauses while playing and resumes otherwise.
     */
    fun togglePlayback(audio: CsgPlayableAudio) {
        when {
            playingAudio != audio -> play(audio, 0)
            player.isPlaying -> player.pause()
            else -> player.resume()
        }
    }

    fun pause() {
        if (player.isPlaying) player.pause()
    }

    /**
     * player.stop reports (false, 0) through the listener while playingAudio is still set, so the
     * item hears it. The state is then posted once more directly before playingAudio is cleared.
     */
    fun stopPlayback() {
        player.stop()
        playingAudio?.selectionState?.postValue(false to 0)
        playingAudio = null
    }

    /**
     * Whatever played is stopped first. A preview plays its own file, and a message has its
     * attachment loaded by id and decrypted into the cached attachments dir. Audio of neither kind
     * plays nothing. playingAudio is set before player.play, so the ticks that follow reach this
     * item; a failed start clears it and posts the player's error.
     */
    private fun play(audio: CsgPlayableAudio, position: Int) {
        stopPlayback()
        val file = when (audio) {
            is VoiceNotePreview -> audio.file
            is CsgAudioMessageDTO -> (attachmentService as AttachmentServiceImpl)
                .decryptToFile(storageAgent.attachmentDao.load(audio.id) as DbAttachment, CsgPaths.getCachedAttachmentsDir())
            else -> null
        } ?: return
        playingAudio = audio
        if (!player.play(file, position)) {
            playingAudio = null
            parameters.errorMessage.postValue(player.errorText)
        }
    }

    /** The voice note recorded and stopped, waiting to be sent or discarded. */
    class VoiceNotePreview(val file: File) : CsgPlayableAudio {
        override val selectionState = MutableLiveData<Pair<Boolean, Int>>()
    }

    /** Records from the microphone; a phone call coming in stops the recording. */
    class Recorder : KoinComponent {
        private val context: android.content.Context by inject()
        val gsmCallService = GSMCallService()
        /**
         * Registered only between a successful start and stop. Any call state other than RELEASED
         * while recording calls onCancelled.
         */
        var callListener: Consumer<GSMCallState>? = null
        var onCancelled: () -> Unit = {}
        /** Told of the time recorded so far, in milliseconds, every second. */
        var onTick: (Int) -> Unit = {}
        /**
         * Bound to the main looper, so ticks and onTick run on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var mediaRecorder: MediaRecorder? = null
        private var file: File? = null
        private var startedAt = 0L
        /**
         * Reports the elapsed time; a recording started 3200 ms ago reports 3200. It reposts
         * itself every 1000 ms and ends at the first run after mediaRecorder is cleared.
         */
        private val ticker = object : Runnable {
            override fun run() {
                if (!isRecording) return
                onTick((System.currentTimeMillis() - startedAt).toInt())
                handler.postDelayed(this, 1000)
            }
        }
        /**
         * start sets mediaRecorder only after MediaRecorder.start succeeded, and stop clears it
         * first.
         */
        val isRecording: Boolean
            get() = mediaRecorder != null
        val errorText: String
            get() = context.getString(R.string.recording_failed)

        /**
         * MediaRecorder needs this order: source, then format, then encoder and output, then
         * prepare and start. Any exception releases the new recorder and returns false, leaving
         * the fields as they were. Only after start succeeds are the recorder, file and start time
         * kept, the ticker posted and the call listener added.
         */
        fun start(output: File): Boolean {
            output.parentFile?.mkdirs()
            val recorder = MediaRecorder()
            return try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setOutputFile(output.path)
                recorder.prepare()
                recorder.start()
                mediaRecorder = recorder
                file = output
                startedAt = System.currentTimeMillis()
                handler.post(ticker)
                callListener = Consumer<GSMCallState> { if (it != GSMCallState.RELEASED && isRecording) onCancelled() }
                    .also { gsmCallService.stateDispatcher.addListener(it) }
                true
            } catch (e: Exception) {
                ViewGroupUtilsApi14.a(this, "Cannot record", e)
                recorder.release()
                false
            }
        }

        /** The recorded file, or null when nothing was recorded. */
        fun stop(): File? {
            val recorder = mediaRecorder ?: return null
            mediaRecorder = null
            handler.removeCallbacks(ticker)
            callListener?.let { gsmCallService.stateDispatcher.removeListener(it) }
            callListener = null
            return try {
                recorder.stop()
                file?.takeIf { it.exists() && it.length() > 0 }
            } catch (e: RuntimeException) {
                file?.delete()
                null
            } finally {
                recorder.release()
            }
        }
    }

    /** Plays one audio file at a time and tells [listener] where it stands, every 100 ms. */
    class Player : KoinComponent {
        private val context: android.content.Context by inject()
        private val handler = Handler(Looper.getMainLooper())
        private var mediaPlayer: MediaPlayer? = null
        var listener: ((Pair<Boolean, Int>) -> Unit)? = null
        /**
         * False when no player is held.
         */
        val isPlaying: Boolean
            get() = mediaPlayer?.isPlaying == true
        val errorText: String
            get() = context.getString(R.string.cannot_open_file)

        /**
         * Sends (isPlaying, position) and reposts every 100 ms only while playing. A tick posted
         * after a pause therefore reports the paused position once and stops.
         */
        private val ticker = object : Runnable {
            override fun run() {
                val player = mediaPlayer ?: return
                listener?.invoke(player.isPlaying to player.currentPosition)
                if (player.isPlaying) handler.postDelayed(this, 100)
            }
        }

        /**
         * Any earlier player is stopped and released first. On completion the ticks stop and
         * (false, 0) is reported, which returns the item's seek bar to the start. mediaPlayer
         * stays set, so resume can start it again. mediaPlayer is kept only once start succeeded;
         * on any exception the new player is released and false returned.
         */
        fun play(file: File, position: Int): Boolean {
            stop()
            val player = MediaPlayer()
            return try {
                player.setDataSource(file.path)
                player.prepare()
                player.setOnCompletionListener {
                    handler.removeCallbacks(ticker)
                    listener?.invoke(false to 0)
                }
                player.seekTo(position)
                player.start()
                mediaPlayer = player
                handler.post(ticker)
                true
            } catch (e: Exception) {
                ViewGroupUtilsApi14.a(this, "Cannot play", e)
                player.release()
                false
            }
        }

        /**
         * The ticker is posted after pausing so one last state, with isPlaying false, reaches the
         * listener. resume posts it to restart the ticks.
         */
        fun pause() {
            mediaPlayer?.pause()
            handler.post(ticker)
        }

        fun resume() {
            mediaPlayer?.start()
            handler.post(ticker)
        }

        fun seekTo(position: Int) {
            mediaPlayer?.seekTo(position)
            handler.post(ticker)
        }

        /**
         * mediaPlayer is cleared before release, so a tick already queued finds null and ends. The
         * listener hears (false, 0) once.
         */
        fun stop() {
            val player = mediaPlayer ?: return
            mediaPlayer = null
            handler.removeCallbacks(ticker)
            listener?.invoke(false to 0)
            player.release()
        }
    }

    /**
     * Worked example: 125400 ms gives 125400/60000 = 2 minutes and 125400/1000 % 60 = 5 seconds,
     * shown as 02:05. Minutes do not wrap, so 6000000 ms shows as 100:00.
     */
    companion object {
        /** The recording time as the timer shows it, e.g. 65000 ms as 01:05. */
        fun formatDuration(millis: Int): String = String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60)
    }
}
