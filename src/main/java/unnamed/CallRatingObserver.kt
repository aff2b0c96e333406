/*
 * Applies observed values to the rating dialog by casting both the value and the owner for each
 * kind, so a value of the wrong type throws ClassCastException before any view or activity is
 * touched.
 */
package unnamed

import android.content.Intent
import android.widget.Button
import androidx.lifecycle.Observer
import com.soltavia.csg4.modules.call.rating.CsgCallRatingDialog
import com.prireto.sc3.R

/**
 * Updates the call rating dialog from observed values
 */
class CallRatingObserver<T>(val kind: Int, val owner: Any) : Observer<T> {
    /**
     * kind 0 enables the submit button from the flag; kind 1 launches the paired Intent.
     */
    override fun onChanged(item: T) {
        when (kind) {
            0 -> {
                item as Boolean
                owner as CsgCallRatingDialog
                // The !! throws NullPointerException if the dialog's layout has no submit_button.
                owner.findViewById<Button>(R.id.submit_button)!!.isEnabled = item
            }
            1 -> {
                item as Pair<*, *>
                owner as CsgCallRatingDialog
                val activity = owner.activity
                val intent = item.first as Intent
                // A null second element means a plain start with no result; for example,
                // Pair(intent, 5) calls startActivityForResult(intent, 5).
                val requestCode = item.second as Int?
                if (requestCode != null) {
                    activity.startActivityForResult(
                        intent,
                        requestCode
                    )
                } else {
                    activity.startActivity(intent)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
