/*
 * Observer class serving eight LiveData feeds of CsgMessagingActivity, with kind choosing both the
 * expected value type and the effect. Kinds 0 to 3 each set one toolbar button's visibility from a
 * Boolean. Kind 4 switches the screen between its normal and hidden-chat layout. Kinds 5 and 6
 * show a string resource as a toast or through ArchiverUtils.showMessage, and kind 7 starts the
 * observed Intent. The owner is cast to the activity on each value, so a wrong owner fails only
 * when the first value arrives.
 */
package unnamed

import android.content.Intent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.messaging.CsgMessagingActivity
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

/**
 * Updates the messaging activity's actions and layout from observed values
 */
class MessagingActionObserver<T>(val kind: Int, val owner: Any) : Observer<T> {
    override fun onChanged(item: T) {
        when (kind) {
            0 -> {
                item as Boolean
                owner as CsgMessagingActivity
                // Each toolbar button's visibility is whatever ViewGroupUtilsApi14.c returns for
                // the flag; kinds 0 to 3 differ only in the button id.
                owner.findViewById<ImageButton>(R.id.toolbar_delete).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            1 -> {
                item as Boolean
                owner as CsgMessagingActivity
                owner.findViewById<ImageButton>(R.id.toolbar_copy).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            2 -> {
                item as Boolean
                owner as CsgMessagingActivity
                owner.findViewById<ImageButton>(R.id.toolbar_export).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            3 -> {
                item as Boolean
                owner as CsgMessagingActivity
                owner.findViewById<ImageButton>(R.id.toolbar_forward).visibility =
                    ViewGroupUtilsApi14.c(item)
            }

            4 -> {
                item as Boolean
                owner as CsgMessagingActivity
                // One flag drives six views at once. True disables the chat box, applies the
                // negated flag to the name layout, call button and picture frame, applies the flag
                // itself to hide_chat_layout and sets the cancel icon. False reverses each of
                // these.
                owner.run {
                    //Disable the chat box
                    findViewById<EditText>(R.id.chat_box).isEnabled = !item

                    //Hide name layout
                    findViewById<ConstraintLayout>(R.id.name_layout).visibility =
                        ViewGroupUtilsApi14.c(!item)

                    //Hide call button
                    findViewById<ImageButton>(R.id.toolbar_call).visibility =
                        ViewGroupUtilsApi14.c(!item)

                    //Hide the picture frame
                    findViewById<FrameLayout>(R.id.image_layout).visibility =
                        ViewGroupUtilsApi14.c(!item)

                    //Show the hide chat layout
                    findViewById<FrameLayout>(R.id.hide_chat_layout).visibility =
                        ViewGroupUtilsApi14.c(item)

                    //Change the toolbar left icon
                    findViewById<ImageView>(R.id.toolbar_left_icon)
                        .setImageResource(
                            when (item) {
                                true -> com.cellcrypt.voicecypherultra.R.drawable.cancel_icon
                                else -> com.cellcrypt.voicecypherultra.R.drawable.ic_arrow_left_white
                            }
                        )
                }
            }

            5 -> {
                item as Int
                owner as CsgMessagingActivity
                // The Int is a string resource id resolved with getString, so a value that is not
                // a resource id throws Resources.NotFoundException.
                Toast.makeText(owner, owner.getString(item), Toast.LENGTH_SHORT).show()
            }

            6 -> {
                item as Int
                owner as CsgMessagingActivity
                ArchiverUtils.showMessage(
                    owner,
                    owner.findViewById<RelativeLayout>(R.id.messaging_layout),
                    item
                )
            }

            7 -> {
                item as Intent
                owner as CsgMessagingActivity
                // startActivity runs on the activity itself, so the observed Intent needs no
                // new-task flag.
                owner.startActivity(item)
            }
            else -> throw NullPointerException()
        }
    }
}
