/*
 * Observes events for the reset password dialog: kind 0 dismisses it whatever the value is, and
 * kind 1 starts an activity from the dialog's activity.
 */
package unnamed

import android.content.Intent
import androidx.lifecycle.Observer
import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog

class ResetPasswordObserver<T>(val kind: Int, val dialog: Any) : Observer<T> {
    override fun onChanged(v: T) {
        when (kind) {
            0 -> (dialog as CsgResetPasswordDialog).dismiss()
            1 -> {
                // Pair of the intent to start and an optional request code
                val pair = v as Pair<*, *>
                // Throws if the dialog has no activity when the value arrives.
                val activity = (dialog as CsgResetPasswordDialog).activity!!
                val intent = pair.first as Intent
                // A null request code starts the intent plainly; any other value starts it for a
                // result with that code.
                val requestCode = pair.second as Int?
                if (requestCode != null) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
            }
            else -> throw NullPointerException()
        }
    }
}
