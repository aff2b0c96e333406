/*
 * Shows a dialog that requests a password reset by email, optionally against a private server. The
 * dialog binds its views to the presenter's parameters. It observes LiveData for field values,
 * errors, the private-server controls and loading, and it writes errors, toasts and the loading
 * flag back into them. Submitting validates the inputs, normalizes the server URL and calls
 * resetPassword on the user API. Dismissing detaches the presenter's reset listener before the
 * dialog closes.
 */
package com.soltavia.csg4.modules.reset_pass

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import com.soltavia.csg4.utils.dialog.CsgPrivateServerInfoDialogBuilder
import com.soltavia.csg4.utils.observer.CsgToastTextObserver
import com.google.android.material.button.MaterialButton
import com.prireto.sc3.MainApplication
import com.prireto.sc3.R as Sc3R
import com.prireto.sc3.utils.ArchiverUtils
import java.util.regex.Pattern
import unnamed.ErrorMessageObserver
import unnamed.PrivateServerObserver
import unnamed.ResetDialogFieldObserver
import unnamed.ResetPasswordClickListener
import unnamed.ResetPasswordObserver

class CsgResetPasswordDialog(
    val activity: CsgSignInActivity,
    password: String?
) : Dialog(activity) {
    /**
     * The presenter is created with the dialog, so its parameters exist before onCreate registers
     * observers. Those observers are bound to the activity's lifecycle, not to the dialog's.
     */
    val presenter = CsgResetPasswordPresenter(context, password)
    /**
     * Set in onCreate, and submitForm relies on it, so submitting before onCreate would throw.
     */
    private lateinit var inputManager: InputMethodManager

    override fun dismiss() {
        (presenter.userApi as UserApiImpl).listeners.removeListener(presenter.resetListener)
        ArchiverUtils.cancel(presenter)
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.csg_reset_password_dialog)
        inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        presenter.getParameters().dismissEvent.observe(activity, ResetPasswordObserver(0, this))
        // Any builder posted to dialogEvent, including the info-icon dialog set up below, is
        // created and shown at once.
        presenter.getParameters().dialogEvent.observe(activity, Observer<AlertDialog.Builder> { it.create().show() })
        presenter.getParameters().toastEvent.observe(activity, CsgToastTextObserver(context))
        presenter.getParameters().intentResultEvent.observe(activity, ResetPasswordObserver(1, this))

        findViewById<TextView>(Sc3R.id.private_server_toggle)
            .setOnClickListener(ResetPasswordClickListener(0, this))

        findViewById<TextView>(Sc3R.id.contact_support_button)
            .setOnClickListener(ResetPasswordClickListener(1, this))

        ViewGroupUtilsApi14.a(findViewById<MaterialButton>(Sc3R.id.reset_password_button)) {
            submitForm()
        }

        presenter.getParameters().email.observe(activity, ResetDialogFieldObserver(0, this))
        presenter.getParameters().password.observe(activity, ResetDialogFieldObserver(1, this))
        // Only the private-server field submits from the keyboard; the email field gets no action
        // listener here.
        findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.private_server_input_layout).editText?.setOnEditorActionListener { _, actionId, event ->
            onKeyAction(actionId, event)
        }

        presenter.getParameters().emailError.observe(activity, ErrorMessageObserver(0, this))
        presenter.getParameters().serverError.observe(activity, ErrorMessageObserver(1, this))
        findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.private_server_input_layout).setInfoIconEnabled(true)
        findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.private_server_input_layout).setInfoIconClickListener {
            presenter.getParameters().dialogEvent.value = CsgPrivateServerInfoDialogBuilder(presenter.context)
        }
        presenter.getParameters().inputEnabled.observe(activity, PrivateServerObserver(0, this))
        presenter.getParameters().infoIconVisible.observe(activity, PrivateServerObserver(1, this))

        // While loading, the overlay shows and both fields and the submit button are disabled, and
        // cancelling is blocked, so a second request cannot start mid-request.
        presenter.getParameters().isLoading.observe(activity, { isLoading ->
            findViewById<FrameLayout>(Sc3R.id.loading_layout).visibility = if (isLoading) View.VISIBLE else View.GONE
            findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.email_input_layout).editText?.isEnabled = !isLoading
            findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.private_server_input_layout).editText?.isEnabled = !isLoading
            findViewById<MaterialButton>(Sc3R.id.reset_password_button).isEnabled = !isLoading
            setCancelable(!isLoading)
        })
    }

    private fun submitForm() {
        ArchiverUtils.hideKeyboard(activity, inputManager,
            findViewById<ConstraintLayout>(Sc3R.id.reset_layout)) // hide keyboard
        val email = findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.email_input_layout).editText?.text.toString().trim()
        val serverUrl = findViewById<CsgOnboardingTextInputLayout>(Sc3R.id.private_server_input_layout).editText?.text.toString().trim()
        // Errors are cleared first so that messages from an earlier attempt do not linger once the
        // input is valid.
        presenter.getParameters().emailError.value = null
        presenter.getParameters().serverError.value = null

        // Each check below only clears isValid and never returns early, so every failing field
        // gets its error in one pass.
        var isValid = true
        if (!CsgSystemUtils.isNetworkConnected()) {
            isValid = false
            presenter.getParameters().toastEvent.value = presenter.context.getString(R.string.no_network_connection)
        }

        if (email.isNotBlank()) {
            // The regex is local@domain, built from two string resources, anchored at both ends
            // and matched case-insensitively. A blank email skips the regex and fails directly.
            val usernamePattern = String.format(
                "^%s@%s$",
                *MainApplication.appContext.run {
                    arrayOf(
                        getString(R.string.rule_email_local),
                        getString(R.string.rule_email_regex_domain_part_any)
                    )
                }
            ).toPattern(Pattern.CASE_INSENSITIVE)

            if (!usernamePattern.matcher(email).matches()) {
                isValid = false
                presenter.getParameters().emailError.value = presenter.context.getString(R.string.invalid_email)
            }
        } else {
            isValid = false
            presenter.getParameters().emailError.value = presenter.context.getString(R.string.invalid_email)
        }

        // The server URL is optional: an empty field passes, and anything else must fully match
        // Patterns.WEB_URL.
        if (!TextUtils.isEmpty(serverUrl) && (serverUrl.trim().isEmpty() || !Patterns.WEB_URL.matcher(serverUrl.trim()).matches())) {
            isValid = false
            presenter.getParameters().serverError.value = presenter.context.getString(R.string.invalid_server_url)
        }

        if (isValid) {
            presenter.getParameters().isLoading.value = true

            // The trimmed entry, which may be empty, is stored before normalization.
            GlobalStorage.setString(GlobalKey.API_URL_TYPED_BY_USER, serverUrl)

            var serverUrlUpd = if (!TextUtils.isEmpty(serverUrl))
                serverUrl.trim()
            else
                presenter.context.getString(R.string.api_default_url).trim()
            if (!(serverUrlUpd.startsWith("http://") || serverUrlUpd.startsWith("https://")))
                serverUrlUpd = "https://" + serverUrlUpd

            serverUrlUpd = if (serverUrlUpd.endsWith("/")) serverUrlUpd else serverUrlUpd + "/"

            (presenter.userApi as UserApiImpl).resetPassword(email, serverUrlUpd)
        }
    }

    private fun onKeyAction(actionId: Int, event: KeyEvent?): Boolean {
        // Submit on the keyboard's Done action, or on an ENTER or numpad ENTER key event.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null && (event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || event.keyCode == KeyEvent.KEYCODE_ENTER))) {

            // Returning true marks the action as handled. Any other action returns false, so the
            // editor's default behaviour runs.
            submitForm()
            return true
        }

        return false
    }
}
