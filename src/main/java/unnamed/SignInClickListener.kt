/*
 * Handles three sign-in screen clicks chosen by mode, each working through the sign-in presenter's
 * parameters. Mode 0 handles forgot password using the typed username. Mode 1 toggles the private
 * server field and resets its input. Any other mode fires the reset event.
 */
package unnamed

import android.view.View
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgDialogUtils

class SignInClickListener(
    private val mode: Int,
    private val activity: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                // If editText is null, the ?. yields null, and toString() then gives the text
                // "null".
                val text = activity.findViewById<CsgOnboardingTextInputLayout>(com.prireto.sc3.R.id.username_input_layout).editText?.text.toString()
                // With forgot password enabled (hasLoaded), the typed username goes to the reset
                // password dialog; otherwise a dialog tells how to reset the password.
                if (presenter.getParameters().hasLoaded) {
                    presenter.getParameters().toastMessageEvent.value = text
                } else {
                    presenter.getParameters().dialogEvent.value = CsgDialogUtils.getMessageDialogBuilderForRes(presenter.context, R.string.forgot_password, R.string.forgot_pass_description)
                }
                // notifyObserver runs after either event is set, in both branches.
                presenter.getParameters().notifyObserver()
            }
            1 -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                // This inverts the flag. A null value stays null, and the !! below then throws
                // NullPointerException, so formEnabled needs a value before this click.
                presenter.getParameters().formEnabled.value = presenter.getParameters().formEnabled.value?.not()
                // The value is read back after the toggle, so storage gets the new state. For
                // example, a false flag becomes true and true is stored.
                GlobalStorage.setBoolean(GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE, presenter.getParameters().formEnabled.value!!)
                // Toggling either way clears any URL error and empties the URL value.
                presenter.getParameters().serverUrlError.value = null
                presenter.getParameters().serverUrlValue.value = ""
            }
            else -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                // Unit carries no data. The event is set again on every click.
                presenter.getParameters().resetEvent.value = Unit
            }
        }
    }
}
