/*
 * Registers the device for push and routes incoming pushes. enablePush rebuilds pushToken from the
 * stored token and, when the user has push enabled and the app is not yet registered, checks
 * Google Play services. If they are available, a coroutine fetches a fresh token through
 * registerToken and then calls sendPushRegistration, which posts it to the backend and sets
 * pushRegistered from the reply. Otherwise a dialog on the main dispatcher offers to install,
 * update or enable them. handleReceivedPush takes the worker input queued by the Firebase service
 * and either asks for all messages or hands the payload to signalling.
 */
package com.soltavia.csg4.services.push

import android.app.AlertDialog
import androidx.transition.ViewGroupUtilsApi14
import androidx.work.WorkerParameters
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.api.base.CsgApiPoster
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.push.requests.CsgPushRequest
import com.soltavia.csg4.services.push.responses.CsgPushResponse
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.views.Dialogs
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Implementation of [CsgPushService].
 */
open class CsgPushServiceImpl : CsgPushService, CoroutineScope, KoinComponent {

    /**
     * [CsgDispatchers] instance.
     */
    private val dispatchers by inject<CsgDispatchers>()

    /**
     * [Gson] instance for serializing and deserializing objects.
     */
    private val gson = Gson()

    /**
     * Coroutine context of this service: the default dispatcher plus a [Job].
     */
    override val coroutineContext: CoroutineContext = dispatchers.default + Job()

    /**
     * Is the app currently registered for Firebase Cloud Messaging.
     */
    var pushRegistered = false
        /**
         * Only the registration flow writes this; it becomes true just after the backend answers
         * with status 1.
         */
        protected set

    /**
     * The Firebase push token generated when registering for push notifications.
     */
    var pushToken: String? = null
        /**
         * Holds the Firebase token between registerToken and sendPushRegistration; null means
         * there is nothing to send.
         */
        protected set

    /**
     * Sets up the push notifications for the user.
     *
     * @see CsgPushService.enablePush
     */
    override fun enablePush() {
        val httpProvider = CsgProvider.httpClientHolder
        val requestQueue = httpProvider.requestQueue

        // If nothing is stored, Gson returns null here and the first branch below applies.
        val storedToken = gson.fromJson(PrivateStorage.getString(PrivateKey.PUSH_TOKEN), CsgPushToken::class.java)
        // A stored token is reused only for the app version it was saved with. For example, a
        // token saved under version 4.1 is dropped after an upgrade to 4.2, so pushToken starts as
        // null.
        pushToken = if (storedToken == null) {
            null
        } else if (CsgSystemUtils.getAppVersion() == storedToken.appVersion) {
            storedToken.token
        } else {
            null
        }

        if (PrivateStorage.getBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED)) {
            // Skips all work once registration has succeeded, so repeated calls do not register
            // again.
            if (!pushRegistered) {
                val playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainApplication.appContext)
                if (playServicesAvailable == ConnectionResult.SUCCESS) {
                    // Runs on the default dispatcher from coroutineContext, so the blocking token
                    // fetch below stays off the main thread.
                    launch {
                        registerToken()
                        // registerToken sets pushToken to null when the fetch fails, and in that
                        // case no backend call is made.
                        if (pushToken != null) {
                            sendPushRegistration()
                        }
                    }
                } else if (MainApplication.currentActivity != null) {
                    launch(dispatchers.main) {
                        // The activity is read again after switching to the main dispatcher
                        // because it may have gone away in between.
                        val currentActivity = MainApplication.currentActivity ?: return@launch

                        // An error the user cannot resolve turns the setting off, so the check at
                        // the top stops later calls from reaching this point.
                        if (!GoogleApiAvailability.getInstance().isUserResolvableError(playServicesAvailable)) {
                            // Never show alert or any message if Google Play Services is not available.
                            PrivateStorage.putBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false)
                        } else {
                            val dialogBuilder = AlertDialog.Builder(currentActivity)
                            dialogBuilder.setTitle(currentActivity.getString(R.string.play_services_dialog_title))
                            dialogBuilder.setMessage(currentActivity.getString(R.string.play_services_dialog_available_user_error_message))

                            val installPlayServicesTitle: String
                            val closeTitle: String
                            // Picks button labels from the Play services status. For example,
                            // SERVICE_DISABLED gives the "enable" and "don't allow" labels, while
                            // any status not listed gets the same labels as SERVICE_MISSING.
                            when (playServicesAvailable) {
                                ConnectionResult.SERVICE_MISSING -> {
                                    installPlayServicesTitle = currentActivity.getString(R.string.play_services_dialog_install)
                                    closeTitle = currentActivity.getString(R.string.play_services_dialog_cancel)
                                }
                                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                                    installPlayServicesTitle = currentActivity.getString(R.string.play_services_dialog_update)
                                    closeTitle = currentActivity.getString(R.string.play_services_dialog_cancel)
                                }
                                ConnectionResult.SERVICE_DISABLED -> {
                                    installPlayServicesTitle = currentActivity.getString(R.string.play_services_dialog_enable)
                                    closeTitle = currentActivity.getString(R.string.play_services_dialog_dont_allow)
                                }
                                else -> {
                                    installPlayServicesTitle = currentActivity.getString(R.string.play_services_dialog_install)
                                    closeTitle = currentActivity.getString(R.string.play_services_dialog_cancel)
                                }
                            }

                            // The status code and the dialog are passed on so the helper can act
                            // on that specific error.
                            dialogBuilder.setPositiveButton(installPlayServicesTitle) { dialog, which ->
                                Dialogs.showPlayServicesDialog(
                                    playServicesAvailable,
                                    currentActivity,
                                    currentActivity.getString(R.string.app_name),
                                    dialog,
                                    which
                                )
                            }
                            // Refusing or dismissing the dialog both switch push off through the
                            // same helper.
                            dialogBuilder.setNegativeButton(closeTitle) { _, _ ->
                                Dialogs.enablePushNotifications(false)
                            }
                            dialogBuilder.setOnCancelListener {
                                Dialogs.enablePushNotifications(false)
                            }

                            dialogBuilder.create().show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Obtains push token from the [FirebaseInstanceId] instance.
     */
    protected open fun registerToken() {
        try {
            // Blocking call; it must run off the main thread, as the coroutine in enablePush does.
            pushToken = FirebaseInstanceId.getInstance().getToken(
                MainApplication.appContext.getString(R.string.push_sender_id),
                FirebaseMessaging.INSTANCE_ID_SCOPE
            )
        } catch (e: IOException) {
            Logger.logMessage(
                CsgPushServiceImpl::class.java.simpleName,
                "Unable to register push token: " + e.message
            )

            pushToken = null
            // Clears the stored token as well, so the next enablePush does not reuse an old one.
            PrivateStorage.putString(PrivateKey.PUSH_TOKEN, null)
            pushRegistered = false
        }
    }

    /**
     * Sends [pushToken] and other user information to the CSG backend system.
     * Result of this operation is stored in [pushRegistered].
     */
    protected
    fun sendPushRegistration() {
        val pushApi = CsgProvider.urlProvider.pushRegisterUrl
        // Precondition: USER_UID and USER_DID must be set; a null in either throws here, before
        // any request is sent. If pushToken was cleared meanwhile, no request is sent.
        val pushToken = pushToken ?: return
        // Captured into a local so the request uses a single non-null value even if the property
        // changes later.
        val userUID = PrivateStorage.getString(PrivateKey.USER_UID)!!
        val userDID = PrivateStorage.getString(PrivateKey.USER_DID)!!
        val senderId = MainApplication.appContext.getString(R.string.push_sender_id)

        val pushRequest = CsgPushRequest(pushToken, userUID, userDID, senderId)
        // The JSON body is built before launching, so the coroutine only performs the network
        // call.
        val httpContent = gson.toJson(pushRequest, CsgPushRequest::class.java)

        // The POST runs in a new coroutine, so this method returns before pushRegistered is
        // updated.
        launch {
            val httpResponse = CsgApiPoster.executeRequest(CsgHttpMethod.POST, pushApi, emptyMap(), httpContent)
            // A null response is treated as a failed registration, and nothing is stored.
            if (httpResponse == null) {
                pushRegistered = false
                ViewGroupUtilsApi14.logDebug(this@CsgPushServiceImpl, "Error registering push.")
                return@launch
            }

            val pushResponse = gson.fromJson(httpResponse, CsgPushResponse::class.java)
            // Only status 1 counts as success; any other status leaves the app unregistered.
            pushRegistered = when (pushResponse.status) {
                1 -> {
                    // A status 1 reply must carry a token, because the non-null assertion throws
                    // if it does not.
                    val csgPushToken = pushResponse.token!!
                    // Saves the token returned by the backend together with the current app
                    // version, which enablePush compares on its next run.
                    PrivateStorage.putString(
                        PrivateKey.PUSH_TOKEN,
                        gson.toJson(CsgPushToken(csgPushToken, CsgSystemUtils.getAppVersion()), CsgPushToken::class.java)
                    )
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Handles receiving a push message.
     *
     * @see CsgPushService.handleReceivedPush
     */
    override fun handleReceivedPush(params: WorkerParameters) {
        val inputData = params.inputData
        // The key matches the one the Firebase service puts into the worker input; it is null when
        // the push had no raw_data entry.
        val pushData = inputData.getString("raw_data")

        if (pushData == null) {
            // The push carried no data, so request all messages.
            Logger.logMessage(
                CsgPushServiceImpl::class.java.name,
                "Received push without data - sending getAllMessages request."
            )
            // With no payload there is nothing to deliver, so the client asks for all messages
            // instead.
            CsgProvider.messagingService.getAllMessages()
        } else {
            Logger.logMessage(CsgPushServiceImpl::class.java.name, "Received push with data [$pushData]")
            // Deliver the push data now if signalling is connected, otherwise queue it.
            val signalling = CsgProvider.signalling as SignallingImpl
            if (signalling.isConnected()) {
                // Passes the raw payload to the stack using the handle of the live signalling
                // connection.
                SStack.handlePushData(signalling.stackHandle, pushData)
            } else {
                // Without a connection the payload is stored in the signalling object's pending
                // list instead of being dropped.
                signalling.pendingPushData.add(pushData)
            }
        }
    }
}
