/*
 * Restyles the call activity's speaker button from LiveData. Kind 1 picks an icon by sound output
 * type. Any other kind takes a mute Boolean and sets the button's tint and background from the
 * activity's mute helpers.
 */
package unnamed

import android.widget.ImageView
import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.call.CsgCallActivity
import com.soltavia.csg4.services.call.CsgSoundOutputType

class SpeakerObserver<T>(
    private val kind: Int,
    private val activity: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> {
                val type = t as CsgSoundOutputType
                val button = (activity as CsgCallActivity).findViewById<ImageView>(com.prireto.sc3.R.id.csg_speaker_button)
                // The when is an expression over the three output types, so adding a type to the
                // enum stops this compiling until an icon is chosen for it.
                val resId = when (type) {
                    CsgSoundOutputType.INTERNAL_SPEAKER -> R.drawable.ic_phone
                    CsgSoundOutputType.LOUDSPEAKER -> R.drawable.ic_speaker
                    CsgSoundOutputType.BLUETOOTH -> R.drawable.ic_bluetooth_audio
                }
                // Passing a null theme loads the drawable without theme attributes applied.
                button.setImageDrawable(activity.resources.getDrawable((resId), null))
            }
            else -> {
                val mute = t as Boolean
                val button = (activity as CsgCallActivity).findViewById<ImageView>(com.prireto.sc3.R.id.csg_speaker_button)
                // The tint and the background both come from the same mute flag, so they always
                // change together.
                button.setColorFilter(CsgCallActivity.getMuteColor(activity, mute))
                (activity.findViewById<ImageView>(com.prireto.sc3.R.id.csg_speaker_button)).setBackground(activity.getMuteBackground(mute))
            }
        }
    }
}
