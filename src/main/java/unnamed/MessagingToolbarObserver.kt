/*
 * Observer class for the toolbar feeds of CsgMessagingActivity, selected by kind: the name with
 * its first letter, the alias status text, call and video button visibility, and the profile
 * picture. Kinds 0 and 4 both touch toolbar_letter. The name sets its text, and the picture load
 * passes it to ViewGroupUtilsApi14.a.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.makeramen.RoundedImageView
import com.prireto.sc3.R
import com.prireto.sc3.utils.Utils

/**
 * Updates the messaging activity's toolbar from observed values
 */
class MessagingToolbarObserver<T>(val kind: Int, val owner: Any) : Observer<T> {

    override fun onChanged(item: T) {
        when (kind) {
            0 -> {
                item as String
                owner as CsgMessagingActivity
                owner.findViewById<TextView>(R.id.toolbar_name).text = item
                // toolbar_letter gets Utils.getFirstLetter of the same name, so both views change
                // together on each new value.
                owner.findViewById<TextView>(R.id.toolbar_letter).text =
                    Utils.getFirstLetter(item)
            }

            1 -> {
                item as String
                owner as CsgMessagingActivity
                owner.findViewById<TextView>(R.id.toolbar_alias_status).text = item
            }

            2 -> {
                item as Boolean
                owner as CsgMessagingActivity
                owner.findViewById<ImageButton>(R.id.toolbar_call).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            3 -> {
                item as Boolean
                owner as CsgMessagingActivity
                owner.findViewById<ImageButton>(R.id.toolbar_video).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            4 -> {
                // Only the map's first entry is read, its key cast to a nullable String and its
                // value to a nullable ByteArray; an empty map makes first() throw
                // NoSuchElementException.
                item as Map<*, *>
                owner as CsgMessagingActivity
                // The picture is reset to the background color before the Glide load, so that
                // color shows until the load delivers its result.
                owner.findViewById<RoundedImageView>(R.id.toolbar_picture)
                    .setImageResource(com.cellcrypt.voicecypherultra.R.color.profile_picture_background)
                val manager: RequestManager = Glide.with(owner)
                val builder: RequestBuilder<Drawable> = ViewGroupUtilsApi14.a(
                    manager,
                    item.keys.first() as String?,
                    item.values.first() as ByteArray?
                )
                ViewGroupUtilsApi14.a(builder, owner.findViewById<TextView>(R.id.toolbar_letter))
                    .into(owner.findViewById<RoundedImageView>(R.id.toolbar_picture))
            }
            else -> throw NullPointerException()
        }
    }
}
