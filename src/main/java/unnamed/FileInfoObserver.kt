/*
 * Updates one attachment row from LiveData values, choosing what to do by a kind fixed at
 * construction. Kind 1 takes a Bitmap and loads it into the row's thumbnail through Glide. Any
 * other kind takes a String and formats it into the file size text. The activity and view are held
 * as Any and cast on every change, so a mismatched argument throws ClassCastException.
 */
package unnamed

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity

class FileInfoObserver<T>(
    private val kind: Int,
    private val activity: Any,
    private val view: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> {
                val thumb = t as Bitmap
                val graph = Glide.with(activity as CsgMessagingActivity).load(thumb)
                val group = view as View
                // The thumbnail's current drawable is passed as the placeholder, so the previous
                // image stays shown while Glide loads the new bitmap into the same ImageView.
                ViewGroupUtilsApi14.a(graph.placeholder(group.findViewById<ImageView>(com.prireto.sc3.R.id.thumbnail).drawable)).into(group.findViewById<ImageView>(com.prireto.sc3.R.id.thumbnail))
            }
            else -> {
                val text = t as String
                (view as View).findViewById<TextView>(com.prireto.sc3.R.id.file_size).text = (activity as CsgMessagingActivity).getString(R.string.file_size, text)
            }
        }
    }
}
