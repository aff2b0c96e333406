package com.soltavia.csg4.modules.sign_up

import android.Manifest
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Patterns
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.sign_up_completed.CsgSignUpCompletedActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.soltavia.csg4.services.user_api.CsgAuthenticatorImpl
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.MainApplication
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.PasswordUtils
import com.prireto.sc3.webservices.user.UserApiResponses
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Draws parameters from the sign up inputs, validates them and either asks the user to fix the
 * fields or starts the sign up process.
 */
class CsgSignUpPresenter(val context: Context) : CsgPresenter<CsgSignUpParameters>(), CoroutineScope, KoinComponent {

  private val dispatchers: CsgDispatchers by inject()

  private val job: Job = Job()

  /**
   * This relies on dispatchers and job being initialized above it.
   */
  override val coroutineContext: CoroutineContext = dispatchers.main + job


  private val signUpParameters = CsgSignUpParameters()

  /**
   * The reference is held in one field so that addListener and removeListener receive the same
   * instance.
   */
  private val signUpListener = ::onSignUpResponse


  init {
    // Set whether the private server text field is shown
    signUpParameters.privateServerVisible.value = context.resources.getBoolean(R.bool.show_server_url)
    // The server field visibility comes from stored state, separate from the show_server_url
    // resource above.
    signUpParameters.privateServerEnabled.value = GlobalStorage.getBoolean(GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE)
    // The comparison with true handles a null value.
    if (signUpParameters.privateServerEnabled.value == true) {
      signUpParameters.privateServer = GlobalStorage.getString(GlobalKey.API_URL_TYPED_BY_USER)
          ?: context.getString(R.string.api_base_url_auto_populate)
    }

    // Listener for when a text field changes
    signUpParameters.editTextChangeListener = { fieldId, text ->
      when (fieldId) {
        1 -> signUpParameters.firstName = text
        2 -> signUpParameters.lastName = text
        3 -> signUpParameters.account = text
        4 -> signUpParameters.password = text
        5 -> signUpParameters.verifyPassword = text
        else -> signUpParameters.privateServer = text
      }
    }

    signUpParameters.signUpClickListener = { firstName, lastName, account, password, verifyPassword, privateServer ->

      // Clean up old errors
      signUpParameters.firstNameError.value = null
      signUpParameters.lastNameError.value = null
      signUpParameters.accountError.value = null
      signUpParameters.passwordError.value = null
      signUpParameters.verifyPasswordError.value = null
      signUpParameters.privateServerError.value = null

      // Validate the network connection
      var isValid = true
      // Check network
      if (!CsgSystemUtils.isNetworkConnected()) {
        // Validation keeps going after a failed check, so every field error is shown in a single
        // pass.
        isValid = false
        signUpParameters.title = context.getString(R.string.no_network_connection)
      }
      // Validate first name
      if (firstName.isBlank() || firstName.length < MIN_NAME_LENGTH) {
        signUpParameters.firstNameError.value =
            context.getString(R.string.invalid_name_length_error, context.getString(R.string.first_name), MIN_NAME_LENGTH)
        isValid = false
      }
      // Validate last name
      if (lastName.isBlank() || lastName.length < MIN_NAME_LENGTH) {
        signUpParameters.lastNameError.value =
            context.getString(R.string.invalid_name_length_error, context.getString(R.string.last_name), MIN_NAME_LENGTH)
        isValid = false
      }
      // Validate account
      val appContext = MainApplication.appContext
      val accountRegex = String.format(
          "^%s@%s\$",
          appContext.getString(R.string.rule_email_local),
          appContext.getString(R.string.rule_email_regex_domain_part_any)
      )
      // The pattern is anchored at both ends and ignores case.
      val accountPattern = Pattern.compile(accountRegex, Pattern.CASE_INSENSITIVE)
      if (!accountPattern.matcher(account).matches()) {
        signUpParameters.accountError.value = context.getString(R.string.invalid_email)
        isValid = false
      }
      // Validate password
      if (password.length < MIN_PASSWORD_LENGTH) {
        signUpParameters.passwordError.value = context.getString(R.string.password_error_rule_1, MIN_PASSWORD_LENGTH)
        isValid = false
      } else {
        // Inputs whose parts must not count towards the password strength
        val userInputs = arrayOf(
            ArchiverUtils.toCodePoints(account),
            ArchiverUtils.toCodePoints(firstName),
            ArchiverUtils.toCodePoints(lastName)
        )
        val inputLengths = IntArray(3) { userInputs[it].size }
        val passwordCodePoints = ArchiverUtils.toCodePoints(password)
        val passwordLength = passwordCodePoints.size
        // The bit flags are: 1 length rule, 2 character rule, 4 length rule after cutting, 8
        // character rule after cutting. Lengths here are in code points, while the
        // MIN_PASSWORD_LENGTH check above counts UTF-16 chars.
        var failedRules = if (!ArchiverUtils.meetsLengthRule(passwordLength)) 1 else 0
        if (!ArchiverUtils.meetsCharacterRule(passwordCodePoints, passwordLength)) {
          failedRules = failedRules or 2
        }

        // Only the part of an input before the first '@' is compared
        for (input in 0 until 3) {
          var index = 0
          while (index < inputLengths[input]) {
            if (userInputs[input][index] == '@'.toInt()) {
              inputLengths[input] = index
            }
            index++
          }
        }

        // Cut every occurrence of the inputs out of the password
        var remaining = passwordLength
        // Inputs are cut in order: account, then first name, then last name. Each later input is
        // searched in what the earlier cuts left.
        for (input in 0 until 3) {
          // An input of length zero, such as an empty name or an account starting with '@', is
          // skipped. A zero-length match would always succeed without advancing position, so the
          // loop would never end.
          if (inputLengths[input] > 0) {
            var position = 0
            while (position < remaining) {
              val inputCodePoints = userInputs[input]
              val inputLength = inputLengths[input]
              var matches = false
              if (position + inputLength <= remaining) {
                matches = true
                for (offset in 0 until inputLength) {
                  // Code points are compared after ArchiverUtils.normalizeCodePoint on both sides,
                  // so the match follows that normalization rather than raw equality.
                  if (ArchiverUtils.normalizeCodePoint(passwordCodePoints[offset + position]) !=
                      ArchiverUtils.normalizeCodePoint(inputCodePoints[offset])) {
                    matches = false
                    break
                  }
                }
              }
              // On a match, position stays put, so back-to-back repeats of the input are all cut.
              // For example, a 12-code-point password holding a 4-code-point name twice in a row
              // ends with remaining = 4.
              if (matches) {
                var target = position
                // This shifts the tail left over the match. Slots at or past the new remaining
                // keep stale values, so only the first remaining code points are meaningful
                // afterwards.
                while (target + inputLength < remaining) {
                  passwordCodePoints[target] = passwordCodePoints[target + inputLength]
                  target++
                }
                // This clamps at zero so remaining never goes negative.
                remaining = if (remaining <= inputLength) 0 else remaining - inputLength
              } else {
                position++
              }
            }
          }
        }
        // Flags 4 and 8 are set only when something was actually cut. If nothing matched, flags 1
        // and 2 already cover the same result.
        if (!ArchiverUtils.meetsLengthRule(remaining) && remaining != passwordLength) {
          failedRules = failedRules or 4
        }
        // Only the first remaining code points are checked here.
        if (!ArchiverUtils.meetsCharacterRule(passwordCodePoints, remaining) && remaining != passwordLength) {
          failedRules = failedRules or 8
        }

        val errors = HashSet<PasswordUtils.Error>()
        if ((failedRules and 1) > 0) {
          errors.add(PasswordUtils.Error.RULE1)
        }
        if ((failedRules and 2) > 0) {
          errors.add(PasswordUtils.Error.RULE2)
        }
        if ((failedRules and 4) > 0) {
          errors.add(PasswordUtils.Error.RULE1_DUE_TO_RULE3)
        }
        if ((failedRules and 8) > 0) {
          errors.add(PasswordUtils.Error.RULE2_DUE_TO_RULE3)
        }

        // If rule 2 has failed then we need to fail password evaluation
        if (errors.contains(PasswordUtils.Error.RULE2) || errors.contains(PasswordUtils.Error.RULE2_DUE_TO_RULE3)) {
          signUpParameters.dialogBuilder =
              CsgDialogUtils.createBuilder(context)
                  .setMessage(R.string.password_error_rule_2)
                  .setPositiveButton(R.string.dialog_message_ok, null)
          signUpParameters.passwordError.value = context.getString(R.string.password_not_strong_enough)
          isValid = false
        }
      }
      // This is compared even when the password itself failed, so both errors can show together.
      if (password != verifyPassword) {
        signUpParameters.verifyPasswordError.value = context.getString(R.string.passwords_differ)
        isValid = false
      }
      // Validate Private server
      if (privateServer.isNotEmpty()) {
        val trimmedServer = privateServer.trim()
        // A value made only of whitespace passes isNotEmpty above but fails here.
        if (!(trimmedServer.isNotEmpty() && Patterns.WEB_URL.matcher(trimmedServer).matches())) {
          signUpParameters.privateServerError.value = context.getString(R.string.invalid_server_url)
          isValid = false
        }
      }

      // If the fields are valid then try to start sign up, if not ask the user to fix them
      if (!isValid) {
        signUpParameters.shouldHideKeyboard = true
        signUpParameters.notifyObserver()

      } else {

        // Save the server url as GlobalKey.API_URL_TYPED_BY_USER
        GlobalStorage.setString(GlobalKey.API_URL_TYPED_BY_USER, privateServer)

        // Create build the signup request url
        val defaultUrl = context.getString(R.string.api_default_url)
        var signUpUrl = if (!TextUtils.isEmpty(privateServer)) privateServer.trim() else defaultUrl.trim()
        if (!signUpUrl.startsWith("http://") && !signUpUrl.startsWith("https://")) {
          signUpUrl = "https://$signUpUrl"
        }
        if (!signUpUrl.endsWith("/")) {
          signUpUrl = "$signUpUrl/"
        }

        // Start sign up
        if (!context.resources.getBoolean(R.bool.mic_permission_on_signin)) {
          // If the microphone permission on sign in is disabled then just start sign up
          callAuthenticator(true, firstName, lastName, account, password, signUpUrl)
        } else if (GlobalStorage.getBoolean(GlobalKey.RATIONALE_DIALOG)) {
          // If the microphone permission on sign in is enabled and the info dialog is enabled then show the info dialog
          // and then request the microphone permission
          val builder = CsgDialogUtils.getInformationDialogBuilder(context,
              R.string.mic_required, R.string.mic_required_description) {
            requestRecordAudioPermission(firstName, lastName, account, password, signUpUrl)
          }
          signUpParameters.dialogBuilder = builder
          signUpParameters.notifyObserver()

          // Next time the dialog will not be shown
          GlobalStorage.setBoolean(GlobalKey.RATIONALE_DIALOG, false)
        } else {
          // If the microphone permission will be requested to user without an info dialog
          requestRecordAudioPermission(firstName, lastName, account, password, signUpUrl)
        }
      }
    }

    // Subscribe to sign up events
    val factory = CsgProvider.userApi
    // This throws ClassCastException if the provider returns any other implementation.
    val userApi = factory as UserApiImpl
    userApi.signUpEvents.addListener(signUpListener)
  }

  override fun onCreate(state: Bundle?) {
    // Show information dialog the first time
    if (GlobalStorage.getBoolean(GlobalKey.ACCOUNTS_DIALOG)) {
      val builder = CsgDialogUtils.getInformationDialogBuilder(context, R.string.account_permission,
          R.string.grant_permission) { requestAccountPermissions() }
      signUpParameters.dialogBuilder = builder
      signUpParameters.notifyObserver()
      // Permissions are requested from the dialog's callback instead of right away.
      return
    }
    requestAccountPermissions()
  }

  /**
   * Request account permission as [GET_ACCOUNTS] and [READ_CONTACTS] and then display account picker.
   */
  private fun requestAccountPermissions() {
    val consumer = Consumer<Boolean> {
      requestAccounts(it)
    }
    CsgProvider.permissionsService.requestPermissions(consumer, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS)
  }

  override fun detach() {
    super.detach()

    // Unsubscribe from sign up events
    val factory = CsgProvider.userApi
    val userApi = factory as UserApiImpl
    userApi.signUpEvents.removeListener(signUpListener)
    // Cancelling the job drops pending launches, so responses that arrive after detach do not
    // touch the parameters.
    job.cancel()
  }

  /**
   * Clears the password inputs when the view is ready.
   */
  override fun onViewReady() {
    // Reset password fields
    signUpParameters.password = ""
    signUpParameters.verifyPassword = ""

    signUpParameters.notifyObserver()
  }

  override fun getParameters() = signUpParameters

  private fun callAuthenticator(isGranted: Boolean, firstName: String, lastName: String, account: String, password: String, signUpUrl: String) {

    // If permission is denied don't do anything, show mic permission denied error
    if (!isGranted) {
      // The step index is set from a string resource id.
      signUpParameters.stepIndex = R.string.permission_denied_microphone
      signUpParameters.notifyObserver()
      return
    }

    // If the microphone doesn't work don't do anything, show microphone error
    if (!(CsgProvider.randomGenerator as CsgRandomGeneratorImpl).canAccessMicrophone()) {
      signUpParameters.title = context.getString(R.string.cannot_access_mic)
      signUpParameters.notifyObserver()
      return
    }

    // The inputs stay disabled until onSignUpResponse enables them again.
    signUpParameters.inputsEnabled = false
    signUpParameters.notifyObserver()

    launch {
      // Prepare the crypto service in the background, then start the sign up process
      val deferred = async(dispatchers.default) { (CsgProvider.cryptoService as CryptoServiceImpl).generateKeys() }
      deferred.await()
      (authenticator as CsgAuthenticatorImpl).signUp(firstName, lastName, account, password, signUpUrl)
    }
  }

  private fun loadProfileName() {
    val projection = arrayOf(ContactsContract.Profile.DISPLAY_NAME)
    val resolver = context.contentResolver
    val cursor = resolver.query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null)
    cursor?.use { c ->
      if (c.moveToFirst()) {
        val name = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME))
        if (!TextUtils.isEmpty(name)) {
          // The name is split at the first space only. For example, "Ann Lee Smith" gives "Ann"
          // and "Lee Smith". A name with no space fills only the first name.
          val strings = name.split(Regex(" "), 2)
          signUpParameters.firstName = strings[0]
          if (strings.size > 1) {
            signUpParameters.lastName = strings[1]
          }
        }
      }
    }
  }

  /**
   * Request permission for microphone.
   */
  private fun requestRecordAudioPermission(firstName: String, lastName: String, account: String, password: String, signUpUrl: String) {
    val consumer = Consumer<Boolean> { bool ->
      callAuthenticator(bool, firstName, lastName, account, password, signUpUrl)
    }
    CsgProvider.permissionsService.requestPermissions(consumer, Manifest.permission.RECORD_AUDIO)
  }

  /**
   * @param response Additional data that is needed for displaying the information on the UI
   * @return The message to show for the response, or null when nothing is to be shown.
   */
  private fun getResponseMessage(response: UserApiImpl.SignUpResponseEvent): String? {
    when (response.responseCode) {
      UserApiResponses.Responses.ERROR_TIMEOUT ->
        return context.getString(R.string.server_unreachable)

      UserApiResponses.Responses.SUCCESS_SIGNUP_COMPLETE -> {
        // Create an intent to the sign up completed screen
        val account = signUpParameters.account
        val supportEmailToken = response.response?.verification_support_email_token
        val supportEmailAddress = response.response?.verification_support_email_address
        val signUpCompletedIntent = Intent(context, CsgSignUpCompletedActivity::class.java)
        signUpCompletedIntent.putExtra("ACCOUNT", account)
        signUpCompletedIntent.putExtra("SUPPORT_VERIFICATION_TOKEN", supportEmailToken)
        signUpCompletedIntent.putExtra("SUPPORT_VERIFICATION_EMAIL", supportEmailAddress)
        signUpParameters.intent = signUpCompletedIntent
        signUpParameters.notifyObserver()

        // This is emitted after the intent has been published to the observer.
        signUpParameters.finishEvent.value = Unit

        // A null title clears any previous message.
        return null
      }

      UserApiResponses.Responses.ERROR_CONNECTION_ERROR ->
        return context.getString(R.string.network_error)

      UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE -> {
        val builder = CsgDialogUtils.getConfirmationDialogBuilderWithButtons(context,
            R.string.unverified_connection, R.string.unverified_connection_description,
            R.string.faq, R.string.cancel) { CsgNavigationUtils.openFaq(context) }
        signUpParameters.dialogBuilder = builder
        // There is no notify here; onSignUpResponse notifies after setting the title.
        return null
      }

      else ->
        return context.getString(R.string.unexpected_response, context.getString(R.string.app_name))
    }
  }

  /**
   * Reacts to sign up responses and updates the user interface accordingly.
   *
   * @param response Containing the sign up response.
   */
  private fun onSignUpResponse(response: UserApiImpl.SignUpResponseEvent) {
    // This runs in this scope's main-dispatcher context. Once the job is cancelled, the body does
    // not run.
    launch {

      signUpParameters.inputsEnabled = true
      signUpParameters.shouldHideKeyboard = true
      // Map apiResponse to status text and display it
      signUpParameters.title = getResponseMessage(response)
      // Log result
      Logger.logMessage(javaClass.simpleName, "[SIGN UP] Sign up response received: ${response.responseCode.message}")
      signUpParameters.notifyObserver()
    }
  }

  /**
   * Property initializers and init run in textual order, so this delegate does not exist yet while
   * the init block runs. It must only be read from callbacks that run later.
   */
  private val authenticator: CsgAuthenticator by inject()

  override fun attach(observer: CsgObserver<CsgSignUpParameters>) {
    signUpParameters.observer = observer
  }

  /**
   * Show account picker.
   *
   * @param granted True in case GET_ACCOUNTS permission was granted by user.
   */
  private fun requestAccounts(granted: Boolean) {

    // A refused permission returns before the flag below is cleared, so the information dialog
    // shows again on the next view creation.
    if (!granted) {
      return
    }

    // Try to get a list of accounts
    val manager = AccountManager.get(context)
    val accounts = manager.accounts

    // Keep only the accounts whose name is an e-mail address
    val emailAccounts = accounts.filter { Patterns.EMAIL_ADDRESS.matcher(it.name).matches() }

    // toSet drops duplicate names, for example the same address registered under several account
    // types.
    val accountEmails = emailAccounts.map { it.name }.toSet()
    // If the account permission was granted to the app and there are e-mail accounts present then show the account picker
    if (!accountEmails.isEmpty()) {
      val strings = accountEmails.toTypedArray<CharSequence>()

      val builder = CsgDialogUtils.createBuilder(context)
      builder.setTitle(R.string.select_email)
      builder.setItems(strings) { _, which ->
        loadProfileName()
        signUpParameters.account = strings[which].toString()
        signUpParameters.notifyObserver()
      }
      builder.setPositiveButton(context.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
      signUpParameters.dialogBuilder = builder
    } else if (GlobalStorage.getBoolean(GlobalKey.ACCOUNTS_DIALOG)) {
      // If the account permission was granted to the app, but no e-mail accounts are present on the device then notify the user
      signUpParameters.title = context.getString(R.string.no_account_information)
    }

    // The next time the dialog will not be displayed
    if (GlobalStorage.getBoolean(GlobalKey.ACCOUNTS_DIALOG)) {
      GlobalStorage.setBoolean(GlobalKey.ACCOUNTS_DIALOG, false)
    }

    signUpParameters.notifyObserver()
  }

  private companion object {
    const val MIN_NAME_LENGTH = 2
    const val MIN_PASSWORD_LENGTH = 8
  }
}
