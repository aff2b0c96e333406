/*
 * Drives the sign-up screen from a shared CsgSignUpParameters object. bindParameters wires the
 * views once: the button, and the Done action on the private server field, gather the six inputs
 * and hand them to signUpClickListener. Each text change is reported to editTextChangeListener,
 * and the LiveData errors, private server state and finish event are observed. onParametersChanged
 * then redraws from the plain fields, carrying out and clearing one-shot requests such as an
 * intent, a message or a dialog. inputManager must be set before any keyboard hiding happens.
 */
package com.soltavia.csg4.modules.sign_up

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.soltavia.csg4.CsgTextWatcher
import com.soltavia.csg4.components.CsgOnboardingTextInputLayout
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.utils.dialog.CsgPrivateServerInfoDialogBuilder
import com.google.android.material.button.MaterialButton
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import unnamed.SignUpErrorObserver
import unnamed.SignUpPrivateServerClickListener
import unnamed.SignUpPrivateServerObserver

class CsgSignUpActivity : CsgActivity<CsgSignUpParameters>() {

    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_sign_up


    /**
     * Set in onCreate before super.onCreate runs; as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException. Both keyboard-hiding calls read it.
     */
    lateinit var inputManager: InputMethodManager

    override fun bindParameters(parameters: CsgSignUpParameters) {
        // The activity closes whenever a value is posted to finishEvent; the Unit payload itself
        // is ignored.
        parameters.finishEvent.observe(this, Observer { finish() })

        findViewById<MaterialButton>(R.id.sign_up_button).setOnClickListener {
            submitSignUp(parameters.signUpClickListener)
        }

        // The toggle text and the back arrow use the same listener class, told apart only by its
        // first argument.
        findViewById<TextView>(R.id.private_server_toggle)
            .setOnClickListener(SignUpPrivateServerClickListener(0, this))
        findViewById<ImageView>(R.id.back_button)
            .setOnClickListener(SignUpPrivateServerClickListener(1, this))

        // Only the private server field, the last input, submits from the keyboard; the Boolean
        // from handleEditorAction tells the framework whether the action was consumed.
        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
            .editText
            ?.setOnEditorActionListener { _, actionId, event ->
                handleEditorAction(parameters.signUpClickListener, actionId, event)
            }

        // Each field gets its own watcher, keyed 1..6 in layout order; onEditTextChange maps the
        // key back to the view when the text changes.
        findViewById<CsgOnboardingTextInputLayout>(R.id.first_name_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(1, parameters.editTextChangeListener))

        findViewById<CsgOnboardingTextInputLayout>(R.id.last_name_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(2, parameters.editTextChangeListener))

        findViewById<CsgOnboardingTextInputLayout>(R.id.account_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(3, parameters.editTextChangeListener))

        findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(4, parameters.editTextChangeListener))

        findViewById<CsgOnboardingTextInputLayout>(R.id.verify_password_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(5, parameters.editTextChangeListener))

        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
            .editText
            ?.addTextChangedListener(onEditTextChange(6, parameters.editTextChangeListener))

        // The error observers take indices 0..5 for the same six fields in the same order, one
        // lower than the watcher keys above.
        parameters.firstNameError.observe(this, SignUpErrorObserver(0, this))
        parameters.lastNameError.observe(this, SignUpErrorObserver(1, this))
        parameters.accountError.observe(this, SignUpErrorObserver(2, this))
        parameters.passwordError.observe(this, SignUpErrorObserver(3, this))
        parameters.verifyPasswordError.observe(this, SignUpErrorObserver(4, this))
        parameters.privateServerError.observe(this, SignUpErrorObserver(5, this))

        val privateServerInputLayout = findViewById<CsgOnboardingTextInputLayout>(
            R.id.private_server_input_layout
        )
        privateServerInputLayout.setInfoIconEnabled(true)
        // The icon opens its dialog indirectly. The builder is stored on the parameters and
        // notifyObserver is called, and onParametersChanged shows any stored builder and then
        // clears it.
        privateServerInputLayout.setInfoIconClickListener {
            val presenter = getSignUpPresenter()
            presenter.getParameters().dialogBuilder = CsgPrivateServerInfoDialogBuilder(presenter.context)
            presenter.getParameters().notifyObserver()
        }

        parameters.privateServerVisible.apply {
            observe(this@CsgSignUpActivity, SignUpPrivateServerObserver(0, this@CsgSignUpActivity))
        }
        parameters.privateServerEnabled.apply {
            observe(this@CsgSignUpActivity, SignUpPrivateServerObserver(1, this@CsgSignUpActivity))
        }
    }

    /**
     * Redraws the screen from the parameters. Intent, stepIndex, title and dialogBuilder are
     * one-shot requests: each is acted on and then set to null, so a later call for unrelated
     * changes does not repeat it. Overlay, enabled state, keyboard hiding and field text are
     * reapplied on every call.
     */
    override fun onParametersChanged(parameters: CsgSignUpParameters) {
        parameters.intent?.let {
            // A non-null subtitle is passed as the request code, so the result of the launched
            // activity comes back to this one. It is cleared with the intent, so the next launch
            // uses startActivity unless a new code is set.
            if (parameters.subtitle != null) {
                startActivityForResult(it, parameters.subtitle!!)
                parameters.subtitle = null
            } else {
                startActivity(it)
            }
            parameters.intent = null
        }

        // stepIndex and title both go to showMessage anchored on the scroll view; stepIndex uses
        // the overload that also takes this activity.
        parameters.stepIndex?.let {
            ArchiverUtils.showMessage(
                this,
                findViewById<ScrollView>(R.id.sign_up_layout),
                it
            )
            parameters.stepIndex = null
        }

        parameters.title?.let {
            ArchiverUtils.showMessage(
                findViewById<ScrollView>(R.id.sign_up_layout),
                it
            )
            parameters.title = null
        }

        parameters.dialogBuilder?.apply {
            create().show()
            parameters.dialogBuilder = null
        }

        // The loading overlay is shown while the inputs are disabled.
        findViewById<FrameLayout>(R.id.loading_layout).visibility =
            if (parameters.inputsEnabled) View.GONE else View.VISIBLE

        // With inputsEnabled false, all six fields and the button are disabled at once, matching
        // the overlay above; true re-enables all of them.
        findViewById<CsgOnboardingTextInputLayout>(R.id.first_name_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<CsgOnboardingTextInputLayout>(R.id.last_name_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<CsgOnboardingTextInputLayout>(R.id.account_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<CsgOnboardingTextInputLayout>(R.id.verify_password_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
            .editText?.isEnabled = parameters.inputsEnabled
        findViewById<MaterialButton>(R.id.sign_up_button).isEnabled = parameters.inputsEnabled

        // shouldHideKeyboard is read but not reset here, so while it stays true the keyboard is
        // hidden on every redraw.
        if (parameters.shouldHideKeyboard) {
            ArchiverUtils.hideKeyboard(
                this,
                inputManager,
                findViewById<ScrollView>(R.id.sign_up_layout)
            )
        }

        // setText runs the watchers added in bindParameters, so each redraw reports all six values
        // back to editTextChangeListener.
        findViewById<CsgOnboardingTextInputLayout>(R.id.first_name_input_layout)
            .editText?.setText(parameters.firstName)
        findViewById<CsgOnboardingTextInputLayout>(R.id.last_name_input_layout)
            .editText?.setText(parameters.lastName)
        findViewById<CsgOnboardingTextInputLayout>(R.id.account_input_layout)
            .editText?.setText(parameters.account)
        findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout)
            .editText?.setText(parameters.password)
        findViewById<CsgOnboardingTextInputLayout>(R.id.verify_password_input_layout)
            .editText?.setText(parameters.verifyPassword)
        findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
            .editText?.setText(parameters.privateServer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the lateinit is ready for any code that
        // super.onCreate sets off.
        inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        super.onCreate(savedInstanceState)
    }

    override fun createPresenter(): CsgPresenter<CsgSignUpParameters> = CsgSignUpPresenter(this)

    /**
     * The cast holds because createPresenter returns a CsgSignUpPresenter; with any other
     * presenter it would throw ClassCastException.
     */
    fun getSignUpPresenter() = presenter as CsgSignUpPresenter

    fun handleEditorAction(
        function: (String, String, String, String, String, String) -> Unit,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Returns true when it handles the action, which consumes it. A hardware key submits on
        // key-down only. For IME actions the event may be null, and the safe calls then treat it
        // as no key.
        if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                submitSignUp(function)
            }
            // The key-up of the same press also returns true. For example, Enter down submits and
            // Enter up is only consumed, so one press submits once.
            return true
        }
        return false
    }

    /**
     * Hides the keyboard, then passes the six inputs to the given callback in a fixed order: first
     * name, last name, account, password, verify password, private server.
     */
    fun submitSignUp(
        function: (String, String, String, String, String, String) -> Unit
    ) {
        ArchiverUtils.hideKeyboard(
            this,
            inputManager,
            findViewById<ScrollView>(R.id.sign_up_layout)
        )
        // Names, account and server are trimmed, so "  Ann " becomes "Ann". The two password
        // values are passed exactly as typed, so spaces in them count.
        val firstName =
            findViewById<CsgOnboardingTextInputLayout>(R.id.first_name_input_layout).editText?.text.toString().trim()
        val lastName =
            findViewById<CsgOnboardingTextInputLayout>(R.id.last_name_input_layout).editText?.text.toString().trim()
        val account = findViewById<CsgOnboardingTextInputLayout>(R.id.account_input_layout).editText?.text.toString()
            .trim()
        val password =
            findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout).editText?.text.toString()
        val verifyPassword =
            findViewById<CsgOnboardingTextInputLayout>(R.id.verify_password_input_layout).editText?.text.toString()
        val privateServer =
            findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout).editText?.text.toString()
                .trim()

        function(firstName,
            lastName,
            account,
            password,
            verifyPassword,
            privateServer
        )
    }

    // Reports the current text of the field with the given id (1..6) to the listener after every change.
    private fun onEditTextChange(fieldId: Int, listener: (Int, String) -> Unit): CsgTextWatcher =
        object : CsgTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                // Keys 1..5 each pick their own field; any other key, including 6, falls through
                // to the private server field.
                val layout = when (fieldId) {
                    1 -> findViewById<CsgOnboardingTextInputLayout>(R.id.first_name_input_layout)
                    2 -> findViewById<CsgOnboardingTextInputLayout>(R.id.last_name_input_layout)
                    3 -> findViewById<CsgOnboardingTextInputLayout>(R.id.account_input_layout)
                    4 -> findViewById<CsgOnboardingTextInputLayout>(R.id.password_input_layout)
                    5 -> findViewById<CsgOnboardingTextInputLayout>(R.id.verify_password_input_layout)
                    else -> findViewById<CsgOnboardingTextInputLayout>(R.id.private_server_input_layout)
                }
                listener(fieldId, layout.editText?.text.toString())
            }
        }
}
