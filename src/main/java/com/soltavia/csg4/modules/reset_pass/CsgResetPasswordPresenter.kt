/*
 * Presenter for a reset-password screen: on construction it fills its parameters holder from
 * resources, GlobalStorage and the given email, then registers a response listener with the
 * injected user API. Each response is handled inside launch on this presenter's scope, which
 * clears the loading flag and turns the result into a toast plus dismiss, a certificate dialog, or
 * an error toast. getErrorMessage supplies the text for responses without their own branch.
 */
package com.soltavia.csg4.modules.reset_pass

import android.content.Context
import androidx.transition.ViewGroupUtilsApi14
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgNavigationIntents
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.user_api.CsgUserApi
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.utils.CsgDialogUtils
import com.soltavia.csg4.utils.CsgNavigationUtils
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class CsgResetPasswordPresenter(val context: Context, email: String?) : CsgPresenter<CsgResetPasswordParameters>(),
    CoroutineScope, KoinComponent {

    private val dispatchers by inject<CsgDispatchers>()

    /**
     * Reads dispatchers while the object is being built, so that property must stay declared above
     * this one or its delegate is used before it exists; the main dispatcher means launch applies
     * parameter updates there.
     */
    override val coroutineContext: CoroutineContext =
            dispatchers.main + Job()

    val userApi by inject<CsgUserApi>()
    val navigationIntents by inject<CsgNavigationIntents>()

    private val parameters = CsgResetPasswordParameters()
    /**
     * Kept as one function reference so init registers exactly this instance with userApi.
     */
    val resetListener: (response: Responses) -> Unit = ::onResetPassResponse

    init {

        parameters.inputEnabled.value = context.resources.getBoolean(R.bool.show_server_url)
        parameters.infoIconVisible.value = GlobalStorage.getBoolean(GlobalKey.PRIVATE_SERVER_FIELD_VISIBLE)

        // Add server URL if user typed it. Else, add default
        if (parameters.infoIconVisible.value == true) {
            // Only when infoIconVisible is true is the field filled, preferring the URL stored in
            // GlobalStorage and falling back to the resource string when that returns null.
            parameters.password.value =
                    GlobalStorage.getString(GlobalKey.API_URL_TYPED_BY_USER) ?:
                    context.getString(R.string.api_base_url_auto_populate)
        }

        parameters.email.value = email
        // Registered last, after every parameter value has been set.
        userApi.addResponseListener(resetListener)
    }

    override fun getParameters() = parameters

    private fun onResetPassResponse(response: Responses) {
        launch {
            // Cleared for every response before branching, so loading ends on success and failure
            // alike.
            parameters.isLoading.value = false
            when (response) {
                Responses.SUCCESS_RESET_PASS -> {
                    parameters.toastEvent.value = context.getString(R.string.password_reset_sent)
                    parameters.dismissEvent.value = Unit
                }
                Responses.ERROR_INVALID_CERTIFICATE -> {
                    // The first action opens the FAQ; no action is passed for cancel.
                    parameters.dialogEvent.value = CsgDialogUtils.getConfirmationDialogBuilderWithButtons(
                        context,
                        R.string.unverified_connection,
                        R.string.unverified_connection_description,
                        R.string.faq,
                        R.string.cancel,
                        {
                            CsgNavigationUtils.openFaq(context)
                        }
                    )
                }
                else -> {
                    parameters.toastEvent.value = getErrorMessage(response)
                }
            }
            ViewGroupUtilsApi14.logDebug(this, "[RESET PASS] Reset pass response received:")
            ViewGroupUtilsApi14.logDebug(this, response.message)
        }
    }

        /**
         * Maps ERROR_TIMEOUT, ERROR_CONNECTION_ERROR and WARNING_STACK_WITHOUT_EMAIL to their own
         * strings; any other response gets unexpected_response formatted with app_name.
         */
        private fun getErrorMessage(response: Responses) : String {
            return when (response) {
                Responses.ERROR_TIMEOUT -> {
                    context.getString(R.string.server_unreachable)
                }
                Responses.ERROR_CONNECTION_ERROR -> {
                    context.getString(R.string.network_error)
                }
                Responses.WARNING_STACK_WITHOUT_EMAIL -> {
                    context.getString(R.string.user_error_e0209)
                }
                else -> {
                    context.getString(R.string.unexpected_response, context.getString(R.string.app_name))
                }
            }
        }
    }
