/*
 * Updates the call rating dialog from three LiveData values chosen by kind. Kind 1 shows or hides
 * the options group. Kind 2 sets the description text from a rating. Any other kind shows or hides
 * the comment group. Visibility changes run inside a delayed transition on the bottom sheet.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import com.soltavia.csg4.modules.call.rating.CsgCallRatingDialog
import com.soltavia.csg4.services.call.rating.CsgCallRating
import com.prireto.sc3.R

class RatingObserver<T>(
    private val kind: Int,
    private val dialog: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> {
                val visible = t as Boolean
                // beginDelayedTransition must run before the visibility change, so the transition
                // captures the layout before and after and animates between them.
                TransitionManager.beginDelayedTransition((dialog as CsgCallRatingDialog).bottomSheet, dialog.transition)
                dialog.findViewById<Group>(R.id.options_views)!!.visibility = if (visible) View.VISIBLE else View.GONE
            }
            2 -> {
                val result = t as CsgCallRating?
                (dialog as CsgCallRatingDialog).findViewById<TextView>(R.id.rating_description)!!.text = if (result != null) dialog.activity.getText(result.description) else null
            }
            else -> {
                val visible = t as Boolean
                TransitionManager.beginDelayedTransition((dialog as CsgCallRatingDialog).bottomSheet, dialog.transition)
                dialog.findViewById<Group>(R.id.comment_views)!!.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }
}
