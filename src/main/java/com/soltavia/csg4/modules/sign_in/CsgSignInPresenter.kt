/*
 * Runs the sign-in screen's logic: it fills a shared CsgSignInParameters object from resources and
 * GlobalStorage, and reports changes to the attached observer through notifyObserver or its value
 * holders. A sign-in goes from startSignIn through an optional camera-permission request to
 * authenticate, which normalizes the server URL and calls the authenticator. The authenticator
 * then calls back either onProfileReceived, which loads user keys and moves to the startup
 * activity, or onSignInError. Errors from the user API also arrive through a listener that is
 * registered in init and removed in detach. All work is launched on a scope built from the main
 * dispatcher and a job, and detach cancels that job.
 */
package com.soltavia.csg4.modules.sign_in

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.transition.ViewGroupUtilsApi14

import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.sign_in.mic_permission.CsgMicPermissionActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.crypto.CryptoServiceImpl
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.random_generator.CsgRandomGeneratorImpl
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.soltavia.csg4.utils.CsgSystemUtils
import com.prireto.sc3.webservices.user.UserApiResponses

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject

import com.cellcrypt.voicecypherultra.R

class CsgSignInPresenter(
    val context: Context
): CsgPresenter<CsgSignInParameters>(), CoroutineScope, KoinComponent {

    private val dispatchers by inject<CsgDispatchers>()

    private val job = Job()

    /**
     * The context combines the main dispatcher with the presenter's own job, so every launch below
     * runs on that dispatcher, and all of them are cancelled together by job.cancel() in detach.
     */
    override val coroutineContext: CoroutineContext = dispatchers.main + job

    override fun getParameters() = csgSignInParameters

    /**
     * This must be declared above the init block, because Kotlin runs property initializers and
     * init blocks from top to bottom, and init writes to this object.
     */
    private val csgSignInParameters = CsgSignInParameters()
    private val authenticator by inject<CsgAuthenticator>()
    private val connectionController by inject<CsgConnectionController>()
    private val permissionService by inject<CsgPermissionsService>()

    /**
     * The function reference is stored once, so detach removes the same object that init added to
     * errorListeners.
     */
    private val errorListener: (UserApiResponses.Responses?)->Unit = ::onSignInError

    /**
     * The listener is removed and the job cancelled here, so no later API error or pending
     * coroutine writes to the parameters once the presenter is detached.
     */
    override fun detach() {
        super.detach()
        (CsgProvider.userApi as UserApiImpl).errorListeners.remove(errorListener)
        job.cancel()
    }

    init {

        // When the resource flag is on and RECORD_AUDIO is not granted, an intent for
        // CsgMicPermissionActivity is published before the rest of the form state is set.
        if (context.resources.getBoolean(R.bool.mic_permission_on_signin)) {
            if (!permissionService.checkPermission(Manifest.permission.RECORD_AUDIO)) {
                csgSignInParameters.intent = Intent(context, CsgMicPermissionActivity::class.java)
                csgSignInParameters.notifyObserver()
            }
        }

        csgSignInParameters.signInEnabled.value = context.resources.getBoolean(R.bool.show_server_url)

        csgSignInParameters.formEnabled.value = GlobalStorage.getBoolean(GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE)

        // The server URL field is prefilled only when the form is enabled. It uses the last URL
        // the user typed, or the auto-populate string when nothing was stored.
        if (csgSignInParameters.formEnabled.value == true) {
            csgSignInParameters.serverUrlValue.value = GlobalStorage.getString(GlobalKey.API_URL_TYPED_BY_USER) ?: context.getString(R.string.api_base_url_auto_populate)
        }

        csgSignInParameters.hasLoaded = context.resources.getBoolean(R.bool.forgot_password_enabled)

        val username = GlobalStorage.getString(GlobalKey.USERNAME)
        // With no stored username the field stays empty and focusTarget is 1. Otherwise the stored
        // name is filled in and focusTarget is 2. The !! holds because isEmpty is false for that
        // string.
        csgSignInParameters.usernameValue.value = if (TextUtils.isEmpty(username)) {
            csgSignInParameters.focusTarget.value = 1
            ""
        } else {
            csgSignInParameters.focusTarget.value = 2
            username!!
        }

        (CsgProvider.userApi as UserApiImpl).errorListeners.add(this.errorListener)
    }

    override fun onViewReady() {
        // The password is cleared each time the view is ready, so it is never refilled from
        // earlier state.
        csgSignInParameters.passwordValue.value = ""
    }

    override fun onCreate(state: Bundle?) {

        // Each one-shot flag is reset to false right after it is read, so its dialog appears only
        // on the next onCreate after the flag was set.
        if (GlobalStorage.getBoolean(GlobalKey.SIGNED_ANOTHER_DEVICE)) {
            GlobalStorage.setBoolean(GlobalKey.SIGNED_ANOTHER_DEVICE, false)
            csgSignInParameters.dialogEvent.value = CsgDialogUtils.getMessageDialogBuilderForRes(context, R.string.app_name, R.string.dialog_logout)
        }

        if (GlobalStorage.getBoolean(GlobalKey.LICENSE_EXPIRED)) {
            GlobalStorage.setBoolean(GlobalKey.LICENSE_EXPIRED, false)

            val app_name = context.getString(R.string.app_name)
            val message = context.getString(R.string.license_dialog, app_name, app_name)
            csgSignInParameters.dialogEvent.value = CsgDialogUtils.getMessageDialogBuilder(context,
                R.string.license_expired,
                message)
        }

        if ("101".trim().isNotEmpty()) {
            if ("101" == "1" || "101" == "2") {
                if (context.resources.getBoolean(R.bool.show_paid_startup_dialog)) {
                    csgSignInParameters.dialogEvent.value = CsgDialogUtils.getMessageDialogBuilderForRes(context, R.string.app_name, R.string.startup_paid_dialog)
                }
            }
        }

        if (GlobalStorage.getBoolean(GlobalKey.SHOW_ROOT_DETECTION_DIALOG)) {
            if (context.resources.getBoolean(R.bool.show_rooted_dialog) && CsgSystemUtils.isDeviceRooted()) {
                // Display dialog
                csgSignInParameters.dialogEvent.value = CsgDialogUtils.getConfirmationDialogBuilderWithButtons(context,
                    R.string.rooted_device, R.string.rooted_device_description, R.string.more_info, R.string.cancel) {
                    CsgNavigationUtils.openFaq(
                        context
                    )
                }

                // The root-detection flag is cleared only when the dialog is actually shown. If
                // the resource or the root check is false, it is checked again on the next
                // onCreate.
                GlobalStorage.setBoolean(GlobalKey.SHOW_ROOT_DETECTION_DIALOG, false)
            }
        }
    }
    private fun onProfileReceived(){
        ViewGroupUtilsApi14.logDebug(this, "Profile received - Successful sign-in")
        // The steps run in order: user keys are fetched first, then registration is marked
        // complete, then the connection controller is notified, and only then is the startup
        // intent published. The flags clear the existing task, so the sign-in screen does not
        // remain behind it.
        launch {
            (CsgProvider.cryptoService as CryptoServiceImpl).getUserKeys()
            GlobalStorage.setBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
            (connectionController as ConnectionControllerImpl).notifyStateChanged()
            csgSignInParameters.intent = Intent(context, CsgStartupActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            csgSignInParameters.notifyObserver()
        }

    }
    /**
     * A null error means the authenticator's failure callback fired without a response code, and
     * it shows the server-unreachable text. getErrorMessage returns null for the certificate and
     * licence cases, because those raise a dialog instead, so the title is then null. loading is
     * reset and focusTarget is set to 0 in every case.
     */
    private fun onSignInError(error: UserApiResponses.Responses?) {
        launch {
            csgSignInParameters.title = if (error != null) getErrorMessage(error) else context.getString(
                R.string.server_unreachable
            )
            csgSignInParameters.loading.value = false
            csgSignInParameters.focusTarget.value = 0
            ViewGroupUtilsApi14.logDebug(this@CsgSignInPresenter, "Error signing in: ${csgSignInParameters.title}")
            csgSignInParameters.notifyObserver()
        }
    }
    
     private suspend fun authenticate(username: String, password: String, serverUrl: String) {

        // If the microphone check fails, the method returns before the URL is stored or loading is
        // shown.
        if (!(CsgProvider.randomGenerator as CsgRandomGeneratorImpl).canAccessMicrophone()) {
            csgSignInParameters.title = context.getString(R.string.cannot_access_mic)
            csgSignInParameters.notifyObserver()
            return
        }

        // The raw input is stored before normalization, so an empty entry is stored as empty and
        // the form later shows the auto-populate text.
        GlobalStorage.setString(GlobalKey.API_URL_TYPED_BY_USER, serverUrl)

        val defaultUrl = context.getString(R.string.api_default_url)
        val apiUrl = (if (TextUtils.isEmpty(serverUrl)) defaultUrl else serverUrl).trim().run {
            if (!startsWith("http://") && !startsWith("https://")) {
                "https://".plus(this)
            } else this
        }.run { if (!endsWith("/")) "$this/" else this }

        csgSignInParameters.loading.value = true

         withContext(dispatchers.default) {
             (CsgProvider.cryptoService as CryptoServiceImpl).cryptoCore
         }

         // Success goes to onProfileReceived, and failure calls onSignInError(null). loading stays
         // true until one of these paths runs.
         authenticator.singIn(username, password, apiUrl, ::onProfileReceived) { onSignInError(null) }

    }

    override fun attach(observer: CsgObserver<CsgSignInParameters>) {
        csgSignInParameters.observer = observer
    }

    /**
     * Returns true without asking when the resource flag is off. On denial it sets stepIndex to
     * the denial string's id, notifies the observer and returns false.
     */
    private suspend fun checkCamPermission(): Boolean {
        if (!context.resources.getBoolean(R.bool.cam_permission_on_signin)) {
            return true
        }
        if (!permissionService.requestPermissions(arrayOf(Manifest.permission.CAMERA))) {
            csgSignInParameters.stepIndex = R.string.permission_denied_camera
            csgSignInParameters.notifyObserver()
            return false
        }
        return true
    }

    /**
     * The camera permission request suspends inside this coroutine, and sign-in continues only
     * when it returns true.
     */
    fun startSignIn(username: String, password: String, serverUrl: String) {
        launch {
            if (!checkCamPermission()) {
                return@launch
            }

            authenticate(username, password, serverUrl)
        }
    }

    /**
     * Each case maps a response code to a user message. The invalid-certificate case raises a
     * confirmation dialog with an FAQ action, and the licence-expired case raises the same licence
     * dialog as onCreate. Both of these return null. Any other code gets the generic
     * unexpected-response text with the app name filled in.
     */
    private fun getErrorMessage(error: UserApiResponses.Responses): String? {
        return when (error) {
            UserApiResponses.Responses.ERROR_INVALID_LOGIN,
            UserApiResponses.Responses.ERROR_INVALID_DETAILS -> context.getString(R.string.incorrect_login_details)
            UserApiResponses.Responses.ERROR_CONNECTION_ERROR -> context.getString(R.string.network_error)
            UserApiResponses.Responses.ERROR_INVALID_URL -> context.getString(R.string.invalid_server_url)
            UserApiResponses.Responses.ERROR_TIMEOUT -> context.getString(R.string.server_unreachable)
            UserApiResponses.Responses.ERROR_USER_NOT_VERIFIED -> context.getString(R.string.email_verification_failed)
            UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE -> {
                csgSignInParameters.dialogEvent.value = CsgDialogUtils.getConfirmationDialogBuilderWithButtons(context,
                    R.string.unverified_connection,
                    R.string.unverified_connection_description, R.string.faq, R.string.cancel) {
                    CsgNavigationUtils.openFaq(
                        context
                    )
                }
                null
            }
            UserApiResponses.Responses.ERROR_LICENCE_EXPIRED -> {
                val app_name = context.getString(R.string.app_name)
                val message = context.getString(R.string.license_dialog, app_name, app_name)
                csgSignInParameters.dialogEvent.value = CsgDialogUtils.getMessageDialogBuilder(context,
                    R.string.license_expired,
                    message)
                null
            }
            else -> context.getString(R.string.unexpected_response, context.getString(R.string.app_name))
        }
    }



}
