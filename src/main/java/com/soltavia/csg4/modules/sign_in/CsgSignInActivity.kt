/*
 * Runs the sign-in screen. bindParameters ties the LiveData fields of CsgSignInParameters to the
 * three text inputs, the buttons, the loading overlay and the keyboard. onParametersChanged
 * handles one-shot fields (intent, stepIndex, title, description) and clears each one after use.
 * The presenter made by createPresenter owns those parameters, and the view reports user actions
 * by writing to them or by calling the companion signIn. signIn reads the fields, posts error
 * values, and starts startSignIn only when every check passes.
 */
package com.soltavia.csg4.modules.sign_in

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.setSafeEditorEnterListener
import com.soltavia.csg4.utils.CsgSystemUtils
import com.soltavia.csg4.utils.dialog.CsgPrivateServerInfoDialogBuilder
import com.google.android.material.button.MaterialButton
import com.prireto.sc3.R
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils
import kotlinx.coroutines.launch
import unnamed.SignInActivityObserver
import unnamed.SignInClickListener
import unnamed.SignInErrorObserver
import unnamed.SignInPrivateServerObserver

class CsgSignInActivity : CsgActivity<CsgSignInParameters>() {

    /**
     * The cast works because createPresenter returns a CsgSignInPresenter; it throws if presenter
     * ever holds another type.
     */
    val signInPresenter: CsgSignInPresenter
        get() = presenter as CsgSignInPresenter

    /**
     * Assigned in onCreate before delegating to the base class; the keyboard calls in the
     * focusTarget observer and in signIn read it, and reading it earlier throws.
     */
    lateinit var inputManager: InputMethodManager

    override fun createPresenter(): CsgPresenter<CsgSignInParameters> = CsgSignInPresenter(this)

    override fun bindParameters(parameters: CsgSignInParameters) {
        parameters.dialogEvent.observe(this) {
            it.create().show()
        }

        parameters.serverUrlValue.observe(this) {
            findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).editText?.setText(it)
        }
        parameters.usernameValue.observe(this) {
            findViewById<CsgOnboardingTextInputLayout>(R.id.username_input_layout).editText?.setText(it)
        }
        parameters.passwordValue.observe(this) {
            findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout).editText?.setText(it)
        }

        val privateServerInput =
            findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).editText

        // Pressing the editor's enter action in the server field submits the form like the sign-in
        // button.
        privateServerInput?.setSafeEditorEnterListener {
            signIn(this@CsgSignInActivity)
        }

        // Each error LiveData gets its own SignInErrorObserver, with index 0 for username, 1 for
        // password and 2 for the server URL.
        parameters.usernameError.observe(this, SignInErrorObserver(0, this))
        parameters.passwordError.observe(this, SignInErrorObserver(1, this))
        parameters.serverUrlError.observe(this, SignInErrorObserver(2, this))

        // A reset clears the error text on all three inputs and moves focus back to the username
        // field.
        parameters.resetEvent.observe(this) {
            findViewById<CsgOnboardingTextInputLayout>(R.id.username_input_layout).let {
                it.setErrorMessage(null)
                it.requestFocus()
            }
            findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout).setErrorMessage(null)
            findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).setErrorMessage(null)
        }

        // Forgot password hands the typed username on to the reset password dialog.
        parameters.toastMessageEvent.observe(this, SignInActivityObserver(1, this))

        ViewGroupUtilsApi14.a(findViewById<MaterialButton>(R.id.sign_in_button)) {
            signIn(this@CsgSignInActivity)
        }

        findViewById<TextView>(R.id.forgot_pass_button).setOnClickListener(SignInClickListener(0, this))
        findViewById<TextView>(R.id.private_server_toggle).setOnClickListener(SignInClickListener(1, this))
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).setInfoIconEnabled(true)

        // Setting focusTarget to 0 hides the keyboard through the observer below, then dialogEvent
        // carries the builder to the observer that calls create().show().
        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).setInfoIconClickListener {
            val presenter = signInPresenter
            presenter.getParameters().focusTarget.value = 0
            presenter.getParameters().dialogEvent.value = CsgPrivateServerInfoDialogBuilder(presenter.context)
        }

        // signInEnabled (show_server_url) shows the server address or masks it; formEnabled
        // (PRIVATE_SERVER_FIELD_VISIBLE) shows or hides the server field.
        parameters.signInEnabled.observe(this, SignInPrivateServerObserver(0, this))
        parameters.formEnabled.observe(this, SignInPrivateServerObserver(1, this))

        // While loading is true the overlay shows and all three inputs and the sign-in and
        // forgot-password buttons are disabled, so the form can't be edited or resubmitted
        // mid-request.
        parameters.loading.observe(this) {
            val loadingLayout = findViewById<FrameLayout>(R.id.loading_layout)
            loadingLayout.visibility = if (it) View.VISIBLE else View.GONE

            findViewById<CsgOnboardingTextInputLayout>(R.id.username_input_layout).editText?.isEnabled = !it

            findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout).editText?.isEnabled = !it

            findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).editText?.isEnabled = !it

            findViewById<MaterialButton>(R.id.sign_in_button).isEnabled = !it
            findViewById<TextView>(R.id.forgot_pass_button).isEnabled = !it
        }

        // A value of 0 or less hides the keyboard; 1 focuses username, 2 password, and any other
        // positive value the server field, e.g. 3 opens the keyboard on the server input.
        parameters.focusTarget.observe(this) {
            if (it > 0) {
                val layoutId = when (it) {
                    1 -> R.id.username_input_layout
                    2 -> R.id.password_input_layout
                    else -> R.id.private_server_input_layout
                }
                val input = findViewById<CsgOnboardingTextInputLayout>(layoutId).editText
                ArchiverUtils.showKeyboard(this, inputManager, input)
            } else {
                ArchiverUtils.hideKeyboard(this, inputManager, findViewById<ScrollView>(R.id.sign_in_layout))
            }
        }
    }

    override fun onParametersChanged(parameters: CsgSignInParameters) {
        // A set subtitle is used as the request code for startActivityForResult and then cleared;
        // with no subtitle the intent is started plainly. The intent is nulled afterwards so a
        // later change doesn't launch it again.
        parameters.intent?.let {
            parameters.subtitle?.let { reqCode ->
                startActivityForResult(it, reqCode)
                parameters.subtitle = null
            } ?: startActivity(it)

            parameters.intent = null
        }

        val view = findViewById<ScrollView>(R.id.sign_in_layout)

        // stepIndex and title each go to an ArchiverUtils.showMessage overload and are nulled so
        // they show once.
        parameters.stepIndex?.let {
            ArchiverUtils.showMessage(this, view, it)
            parameters.stepIndex = null
        }

        parameters.title?.let {
            ArchiverUtils.showMessage(view, it)
            parameters.title = null
        }

        parameters.description?.let {
            // resultCode is passed as the Toast duration argument.
            Toast.makeText(this, it, parameters.resultCode).show()
            parameters.description = null
        }
    }

    /**
     * Any running sign-in is cancelled before the default back handling; the cast throws if
     * userApi is not a UserApiImpl.
     */
    override fun onBackPressed() {
        (CsgProvider.userApi as UserApiImpl).cancelSignIn()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        inputManager =
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_sign_in

    companion object {
        /** Validates the entered credentials and, when they are valid, starts the sign-in with the hashed password. */
        @JvmStatic
        fun signIn(activity: CsgSignInActivity): Unit = with(activity) {
            // The keyboard is hidden first so error messages and the loading overlay aren't
            // covered.
            ArchiverUtils.hideKeyboard(this, inputManager, findViewById<ScrollView>(R.id.sign_in_layout))

            // Collects failures across all checks, so every invalid field shows its error in one
            // pass instead of stopping at the first.
            var someError = false

            val username = findViewById<CsgOnboardingTextInputLayout>(R.id.username_input_layout)
                .editText?.text.toString()
            val password = findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout)
                .editText?.text.toString()
            val privateServer =
                findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
                    .editText?.text.toString()

            signInPresenter.apply {
                // Old errors are cleared first so a field that is now valid loses its message.
                getParameters().usernameError.value = null
                getParameters().passwordError.value = null
                getParameters().serverUrlError.value = null

                // Being offline only stores a message in title for onParametersChanged to show;
                // the field checks still run.
                if (!CsgSystemUtils.isNetworkConnected()) {
                    someError = true
                    this.getParameters().title = context.getString(com.cellcrypt.voicecypherultra.R.string.no_network_connection)
                }

                when {
                    // The username needs at least 2 characters and can't be only spaces: "a" fails
                    // on length, "  " fails as blank, "ab" passes. The message gets the field
                    // label and the minimum 2 as arguments.
                    username.isBlank() || username.length < 2 -> {
                        this.getParameters().usernameError.value = context.getString(
                            com.cellcrypt.voicecypherultra.R.string.invalid_name_length_error,
                            context.getString(com.cellcrypt.voicecypherultra.R.string.username),
                            2
                        )
                        someError = true
                    }
                }

                when {
                    // The password only has to be non-blank; it has no length rule.
                    password.isBlank()-> {
                        this.getParameters().passwordError.value = context.getString(com.cellcrypt.voicecypherultra.R.string.no_password_entered)
                        someError = true
                    }
                }

                // The server field is optional: empty text skips the check, while whitespace-only
                // text such as "   " trims to blank and is rejected, as is any trimmed text that
                // Patterns.WEB_URL does not match.
                if (privateServer.isNotEmpty()) {
                    val trimmed = privateServer.trim()
                    if (trimmed.isBlank() || !Patterns.WEB_URL.matcher(trimmed).matches()) {
                        this.getParameters().serverUrlError.value =
                            context.getString(com.cellcrypt.voicecypherultra.R.string.invalid_server_url)
                        someError = true
                    }
                }

                // On any failure the keyboard is hidden and the method returns from the with block
                // without starting sign-in.
                if (someError) {
                    this.getParameters().focusTarget.value = 0
                    return@with
                }

                this.getParameters().focusTarget.value = 0
                // Only the hex string of the password's hash goes on to startSignIn, never the
                // typed password.
                val hashBytesPassword = Utils.sha256(password)
                val hashPassword = Utils.toHex(hashBytesPassword, 0, hashBytesPassword.size)

                // This runs inside the presenter's apply block, so launch and startSignIn are
                // resolved on the presenter; the username is trimmed here, the password was hashed
                // as typed.
                launch {
                    startSignIn(username.trim(), hashPassword, privateServer)
                }
            }
        }
    }
}
