/*
 * Keeps the private server field of the reset password dialog in step with two Boolean LiveData
 * values. Kind 1 shows or removes the input layout and relabels the toggle. Any other kind
 * switches the field's input type between URI text and masked password text.
 */
package unnamed

import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog

class PrivateServerObserver<T>(
    private val kind: Int,
    private val dialog: Any
) : Observer<T> {
    override fun onChanged(t: T) {
        when (kind) {
            1 -> {
                val isPrivateUrlVisible = t as Boolean
                (dialog as CsgResetPasswordDialog).findViewById<CsgOnboardingTextInputLayout>(com.prireto.sc3.R.id.private_server_input_layout).visibility = if (isPrivateUrlVisible) View.VISIBLE else View.GONE
                dialog.findViewById<TextView>(com.prireto.sc3.R.id.private_server_toggle).text = if (isPrivateUrlVisible) dialog.activity.getString(R.string.use_public_server) else dialog.activity.getString(R.string.use_private_server)
            }
            else -> {
                val isPrivateUrlContentVisible = t as Boolean
                (dialog as CsgResetPasswordDialog).findViewById<CsgOnboardingTextInputLayout>(com.prireto.sc3.R.id.private_server_input_layout).editText?.inputType = InputType.TYPE_CLASS_TEXT or if (isPrivateUrlContentVisible) InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
    }
}
