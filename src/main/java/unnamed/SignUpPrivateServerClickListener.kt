/*
 * Handles two clicks on CsgSignUpActivity through its sign-up presenter, chosen by `$this`. Index
 * 0 toggles the private-server option and resets its field. Index 1 raises finishEvent. Any other
 * value throws KotlinNullPointerException.
 */
package unnamed

import android.view.View
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage

class SignUpPrivateServerClickListener(private val `$this`: Int, private val `$receiver`: Any):
        View.OnClickListener {
    override fun onClick(it: View?) {
        // `$this` selects which click action this listener performs
        when (`$this`) {
            0 -> {
                ((`$receiver` as CsgSignUpActivity).getSignUpPresenter()).apply {
                    // Flipping needs a non-null flag, since null stays null and the !! below
                    // throws. GlobalStorage receives the flipped value.
                    getParameters().privateServerEnabled.value =
                            getParameters().privateServerEnabled.value?.not()
                    GlobalStorage.setBoolean(
                            GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE,
                            getParameters().privateServerEnabled.value!!
                    )
                    // The error is cleared along with the address, so no message is left over for
                    // an emptied field.
                    getParameters().privateServerError.value = null
                    getParameters().apply {
                        // privateServer is assigned directly, not through .value, so
                        // notifyObserver is called next to push the emptied address out.
                        privateServer = ""
                        notifyObserver()
                    }
                }
            }
            1 -> {
                ((`$receiver` as CsgSignUpActivity).getSignUpPresenter()).apply {
                    getParameters().finishEvent.value = Unit
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
