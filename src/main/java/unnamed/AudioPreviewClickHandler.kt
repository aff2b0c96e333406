/*
 * Handles clicks on the voice-note preview controls of the messaging activity, with the action
 * code picking play or pause, send, or discard. The activity is cast on each click, and the play
 * and discard actions both work on the audio presenter and its current preview.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import kotlin.jvm.internal.Lambda

class AudioPreviewClickHandler(val action: Int, val activity: Any) : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(view: View) {
        when (action) {
            0 -> {
                val audio = (activity as CsgMessagingActivity).messagingPresenter.audioPresenter
                // Playback is toggled only when a preview exists; otherwise the click does
                // nothing.
                if (audio.hasPreview()) {
                    audio.togglePlayback(audio.preview!!)
                }
            }

            1 -> (activity as CsgMessagingActivity).messagingPresenter.onVoiceNotePreviewSendClick()

            2 -> {
                val audio = (activity as CsgMessagingActivity).messagingPresenter.audioPresenter
                if (audio.hasPreview()) {
                    // Stop playback first when the discarded preview is the one playing
                    if (audio.playingAudio == audio.preview && audio.isPlaying) {
                        audio.stopPlayback()
                    }
                    // The preview's file is deleted from storage, and only after that is the
                    // preview cleared from the presenter.
                    audio.preview!!.file.delete()
                    audio.clearPreview()
                }
            }

            else -> throw NullPointerException()
        }
    }
}
