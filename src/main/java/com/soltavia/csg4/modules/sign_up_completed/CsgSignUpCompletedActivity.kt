/*
 * Shows the screen after sign-up and turns its two buttons into navigation. The presenter is built
 * from the launching intent's extras. Click listeners put a pending intent on the presenter's
 * parameters and notify, and onParametersChanged starts it.
 */
package com.soltavia.csg4.modules.sign_up_completed

import android.widget.TextView
import androidx.lifecycle.Observer
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.google.android.material.button.MaterialButton
import com.prireto.sc3.R

class CsgSignUpCompletedActivity : CsgActivity<CsgSignUpCompletedParameters>() {

    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_sign_up_completed

    override fun createPresenter(): CsgPresenter<CsgSignUpCompletedParameters> {
        // Each extra is read as a nullable string; with no extras at all, all three values are
        // passed on as null.
        val account = intent.extras?.getString("ACCOUNT")
        val verificationToken =
            intent.extras?.getString("SUPPORT_VERIFICATION_TOKEN")
        val supportEmail = intent.extras?.getString("SUPPORT_VERIFICATION_EMAIL")
        return CsgSignUpCompletedPresenter(this, verificationToken, supportEmail, account)
    }

    fun getSignUpPresenter(): CsgSignUpCompletedPresenter {
        return (presenter as CsgSignUpCompletedPresenter)
    }

    /**
     * Starts the pending intent once and then clears it, so a later notification without a new
     * intent starts nothing; a request code is used for one launch only.
     */
    override fun onParametersChanged(parameters: CsgSignUpCompletedParameters) {
        val intent = parameters.intent
        if (intent != null) {
            val requestCode = parameters.requestCode
            if (requestCode != null) {
                startActivityForResult(intent, requestCode)
                parameters.requestCode = null
            } else {
                startActivity(intent)
            }
            parameters.intent = null
        }
    }

    override fun bindParameters(parameters: CsgSignUpCompletedParameters) {
        findViewById<MaterialButton>(R.id.sign_in_button).setOnClickListener(
            SignUpCompletedClickListener(SignUpCompletedClickListener.SIGN_IN_BUTTON_CLICK, this)
        )
        findViewById<TextView>(R.id.contact_support_button).setOnClickListener(
            SignUpCompletedClickListener(SignUpCompletedClickListener.CONTACT_SUPPORT_BUTTON_CLICK, this)
        )
        // Bound to this activity's lifecycle, so the title shows the current email and follows
        // each later change.
        parameters.email.observe(this, Observer {
            findViewById<TextView>(R.id.title_view).text =
                getString(com.cellcrypt.voicecypherultra.R.string.email_confirmation_title, it)
        })
    }
}
