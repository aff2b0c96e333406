/*
 * Renders the onboarding get-started screen: a license checkbox, a license text whose "License
 * Agreement" phrase opens the EULA, and sign-in and create-account buttons. State flows from the
 * presenter's LiveData in CsgGetStartedParameters into the view setters registered in
 * bindParameters. The checkbox writes back into that LiveData, which re-renders both buttons.
 * Either button first records EULA acceptance through the presenter, then sets an intent pair that
 * the intentResultEvent observer launches.
 */
package com.soltavia.csg4.modules.onboarding

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.Observer
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.google.android.material.button.MaterialButton

class CsgGetStartedActivity: CsgActivity<CsgGetStartedParameters>() {

    override fun getLayoutId() = R.layout.csg_onboarding_get_started

    override fun bindParameters(parameters: CsgGetStartedParameters) {
        // Each observer is tied to this activity's lifecycle, so updates arrive only while it is
        // started and stop once it is destroyed.
        parameters.signInEnabled.observe(this, Observer { updateSignInButton(it) })
        parameters.licenseChecked.observe(this, Observer { updateLicenseAgreementCheckbox(it) })
        parameters.licenseTextVisible.observe(this, Observer { setLicenseAgreementTextVisibility(it) })
        parameters.checkboxVisible.observe(this, Observer { setLicenseAgreementCheckboxVisibility(it) })
        parameters.intentResultEvent.observe(this, Observer { launchActivityForResult(it) })

        // Ticking or unticking posts the same value to licenseChecked and signInEnabled; when the
        // licenseChecked observer later sets isChecked to the value it already has, CheckBox does
        // not fire this listener again.
        findViewById<CheckBox>(R.id.check_license_agreement).setOnCheckedChangeListener { _, isChecked ->
            getStartedPresenter().let { presenter ->
                presenter.getParameters().licenseChecked.postValue(isChecked)
                presenter.getParameters().signInEnabled.postValue(isChecked)
            }
        }

        findViewById<MaterialButton>(R.id.sign_in_button).setOnClickListener { onSignInButtonClick() }
        findViewById<MaterialButton>(R.id.create_account_button).setOnClickListener { onCreateAccountButtonClick() }
    }

    override fun createPresenter(): CsgPresenter<CsgGetStartedParameters> =
        CsgGetStartedPresenter(this)

    private fun getStartedPresenter() =
        presenter as CsgGetStartedPresenter

    private fun onSignInButtonClick() {
        getStartedPresenter().let { presenter ->
            presenter.acceptEula()
            // Setting value rather than posting dispatches to the active observer at once, so the
            // next screen starts within this click; the null request code selects a plain
            // startActivity.
            presenter.getParameters().intentResultEvent.value = Intent(presenter.context, CsgSignInActivity::class.java) to null
        }
    }

    private fun onCreateAccountButtonClick() {
        getStartedPresenter().let { presenter ->
            presenter.acceptEula()
            presenter.getParameters().intentResultEvent.value = Intent(presenter.context, CsgSignUpActivity::class.java) to null
        }
    }

    /**
     * Mirrors licenseChecked onto the checkbox; the argument is the checked state.
     */
    private fun updateLicenseAgreementCheckbox(isVisible: Boolean) {
        findViewById<CheckBox>(R.id.check_license_agreement).isChecked = isVisible
    }

    private fun setLicenseAgreementCheckboxVisibility(isVisible: Boolean) {
        findViewById<CheckBox>(R.id.check_license_agreement).visibility =
            if (isVisible) View.VISIBLE
            else View.GONE
    }

    private fun setLicenseAgreementTextVisibility(isVisible: Boolean) {
        // The app name is substituted before the search, so the span offsets are computed on the
        // final displayed text.
        val appName = getString(R.string.app_name)
        val licenseAgreementText = getString(R.string.onboarding_license_agreement, appName)

        if (isVisible) {
            // Make the "License Agreement" part of the text open the EULA
            val spanText = "License Agreement"
            // The formatted string must contain this exact phrase; otherwise indexOf gives -1 and
            // setSpan rejects the range.
            val spanStart = licenseAgreementText.indexOf(spanText)
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    getStartedPresenter().openEulaDocument()
                }
            }
            val spannableText = SpannableString(licenseAgreementText)
            spannableText.setSpan(clickableSpan, spanStart, spanStart + spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            findViewById<TextView>(R.id.license_agreement).text = spannableText
            // LinkMovementMethod is what routes taps to the ClickableSpan; without it onClick
            // never runs, and the transparent highlight hides the tap flash.
            findViewById<TextView>(R.id.license_agreement).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.license_agreement).highlightColor = Color.TRANSPARENT
            findViewById<TextView>(R.id.license_agreement).setLinkTextColor(resources.getColor(R.color.intro_button, null))
        } else {
            // When false the text stays on screen, only without the clickable span.
            findViewById<TextView>(R.id.license_agreement).text = licenseAgreementText
        }
    }

    /**
     * Both buttons follow one flag: true enables them and uses the intro_button colours, false
     * disables them and greys them with grey_silver and grey_concord.
     */
    private fun updateSignInButton(infoComplete: Boolean) {
        val backgroundColorId = if (infoComplete) R.color.intro_button else R.color.grey_silver
        val textColorId = if (infoComplete) R.color.intro_button_text else R.color.grey_concord
        val backgroundColor = resources.getColor(backgroundColorId, null)
        val textColor = resources.getColor(textColorId, null)

        findViewById<MaterialButton>(R.id.sign_in_button).apply {
            isEnabled = infoComplete
            backgroundTintList = ColorStateList.valueOf(backgroundColor)
            setTextColor(textColor)
        }

        // The create-account button is outlined, so this colour goes to its stroke instead of a
        // background tint.
        val outlinedBackgroundColorId = if (infoComplete) R.color.intro_button else R.color.grey_silver
        val outlinedTextColorId = if (infoComplete) R.color.intro_outline_button_text else R.color.grey_concord
        val outlinedBackgroundColor = resources.getColor(outlinedBackgroundColorId, null)
        val outlinedTextColor = resources.getColor(outlinedTextColorId, null)

        findViewById<MaterialButton>(R.id.create_account_button).apply {
            isEnabled = infoComplete
            strokeColor = ColorStateList.valueOf(outlinedBackgroundColor)
            setTextColor(outlinedTextColor)
        }
    }

    /**
     * A non-null second element becomes the request code for startActivityForResult; null falls
     * through the elvis to startActivity, which is what both buttons here send.
     */
    private fun launchActivityForResult(data: Pair<Intent, Int?>) =
        data.first.let { intent ->
            data.second?.let { requestCode ->
                startActivityForResult(intent, requestCode)
            } ?: startActivity(intent)
        }
}
