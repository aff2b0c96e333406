/*
 * Handles both buttons of the sign-up completed screen, with index choosing the action; each
 * branch builds an intent, stores it on the presenter's parameters and notifies the observer so
 * the activity launches it.
 */
package com.soltavia.csg4.modules.sign_up_completed

import android.content.Intent
import android.view.View
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity

class SignUpCompletedClickListener(
    val index: Int,
    val activity: Any
) : View.OnClickListener {
    companion object {
        const val SIGN_IN_BUTTON_CLICK = 0x0
        const val CONTACT_SUPPORT_BUTTON_CLICK = 0x1
    }

    override fun onClick(view: View) {

        when (index) {
            SIGN_IN_BUTTON_CLICK -> {
                val signUpPresenter = (activity as CsgSignUpCompletedActivity).getSignUpPresenter()
                val parameters = signUpPresenter.getParameters()
                parameters.intent = Intent(signUpPresenter.context, CsgSignInActivity::class.java)
                parameters.notifyObserver()
            }

            CONTACT_SUPPORT_BUTTON_CLICK -> {
                val signUpPresenter = (activity as CsgSignUpCompletedActivity).getSignUpPresenter()
                val parameters = signUpPresenter.getParameters()
                parameters.intent = signUpPresenter.navigationIntents
                    .createSupportEmailIntent(
                        signUpPresenter.context,
                        signUpPresenter.supportEmail,
                        parameters.email.value.orEmpty(),
                        signUpPresenter.verificationToken
                    )
                parameters.notifyObserver()
            }

            else -> throw NullPointerException()
        }
    }
}
