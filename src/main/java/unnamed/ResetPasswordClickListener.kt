/*
 * Handles two clicks in CsgResetPasswordDialog through its presenter, chosen by `$this`. Index 0
 * toggles the private-server info flag, stores it and clears the credentials. Index 1 publishes a
 * support email chooser intent.
 */
package unnamed

import android.view.View
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.reset_pass.CsgResetPasswordDialog
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage

class ResetPasswordClickListener(private val `$this`: Int, private val `$receiver`: Any):
        View.OnClickListener {
    override fun onClick(it: View?) {
        when (`$this`) {
            0 -> {
                ((`$receiver` as CsgResetPasswordDialog).presenter).apply {
                    // The flag needs a value: null stays null after ?.not(), and the !! below then
                    // throws. The value stored is the flipped one.
                    getParameters().infoIconVisible.value = getParameters().infoIconVisible.value?.not()
                    GlobalStorage.setBoolean(
                            GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE,
                            getParameters().infoIconVisible.value!!
                    )
                    // Email and password are cleared on every toggle, in either direction.
                    getParameters().apply {
                        email.value = ""
                        password.value = ""
                    }
                }
            }
            1 -> {
                ((`$receiver` as CsgResetPasswordDialog).presenter).apply {
                    val intent = navigationIntents.createEmailChooser(context,
                            R.string.email_support, R.string.forgot_pass, R.string.contact_support,
                            null, null)
                    // The !! throws if createEmailChooser returned null. The intent is published
                    // paired with null as the second element.
                    getParameters().intentResultEvent.value = intent!! to null
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
