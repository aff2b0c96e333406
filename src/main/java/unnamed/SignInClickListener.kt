package unnamed

import android.view.View
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgDialogUtils

/**
 * mode 0 is the forgot-password tap and 1 toggles the private server field. Any other mode posts a
 * reset event.
 */
class SignInClickListener(
    private val mode: Int,
    private val activity: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                val text = activity.findViewById<CsgOnboardingTextInputLayout>(com.prireto.sc3.R.id.username_input_layout).editText?.text.toString()
                // Once parameters have loaded, the typed username goes out as a toast event.
                // Before that, a forgot-password dialog builder is set instead. Observers are
                // notified in both cases.
                if (presenter.parameters.hasLoaded) {
                    presenter.parameters.toastMessageEvent.value = text
                } else {
                    presenter.parameters.dialogBuilder = CsgDialogUtils.getMessageDialogBuilderForRes(presenter.context, R.string.forgot_password, R.string.forgot_pass_description)
                }
                presenter.parameters.notifyObserver()
            }
            1 -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                // If the value was null, ?.not() keeps it null and the !! below throws. Clearing
                // the URL and its error stops stale input from surviving the toggle.
                presenter.parameters.isPrivateUrlFieldVisible.value = presenter.parameters.isPrivateUrlFieldVisible.value?.not()
                GlobalStorage.setBoolean(GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE, presenter.parameters.isPrivateUrlFieldVisible.value!!)
                presenter.parameters.serverUrlError.value = null
                presenter.parameters.serverUrlValue.value = ""
            }
            else -> {
                val activity = activity as CsgSignInActivity
                val presenter = activity.signInPresenter
                presenter.parameters.resetEvent.value = Unit
            }
        }
    }
}
