/*
 * Applies Boolean Observer updates to the private-server input of CsgSignInActivity, with `$this`
 * choosing which. Index 0 sets whether the address text is readable or masked. Index 1 shows or
 * hides the whole field and relabels its toggle. The value must be a non-null Boolean or the cast
 * throws.
 */
package unnamed

import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity

class SignInPrivateServerObserver<T>(private val `$this`: Int, private val `$receiver`: Any):
        Observer<T> {
    override fun onChanged(it: T) {
        when (`$this`) {
            0 -> {
                // If the layout holds no EditText, the ?. call skips the type change.
                val isPrivateUrlContentVisible = it as Boolean
                (`$receiver` as CsgSignInActivity).findViewById<CsgOnboardingTextInputLayout>(
                    com.prireto.sc3.R.id.private_server_input_layout
                ).editText?.apply {
                    // Shows the server address as a plain URL or masks it like a password
                    val simpleTextType = InputType.TYPE_CLASS_TEXT
                    // inputType is a bit field: TEXT class 1 or'd with URI variation 16 gives 17,
                    // and with PASSWORD variation 128 it gives 129.
                    val displayText = if (isPrivateUrlContentVisible) InputType.TYPE_TEXT_VARIATION_URI else
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                    inputType = simpleTextType or displayText
                }
            }
            1 -> {
                (`$receiver` as CsgSignInActivity).apply {
                    val isPrivateUrlVisible = it as Boolean
                    // GONE also frees the field's space in the layout, unlike INVISIBLE.
                    findViewById<CsgOnboardingTextInputLayout>(
                            com.prireto.sc3.R.id.private_server_input_layout)
                            .visibility = if (isPrivateUrlVisible) View.VISIBLE else View.GONE
                    // The label offers the opposite mode, so with the private field shown it reads
                    // use_public_server.
                    findViewById<TextView>(com.prireto.sc3.R.id.private_server_toggle).text =
                            if (isPrivateUrlVisible) getString(R.string.use_public_server) else
                                getString(R.string.use_private_server)
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
