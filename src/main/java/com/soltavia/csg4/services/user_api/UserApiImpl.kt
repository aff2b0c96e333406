package com.soltavia.csg4.services.user_api

import com.android.volley.Request
import com.android.volley.Response
import com.prireto.sc3.webservices.ApiListener
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSendResetPassword
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSignIn
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSignUp
import com.prireto.sc3.webservices.user.structs.UserAPIResetPassword
import com.prireto.sc3.webservices.user.structs.UserAPISignIn
import com.prireto.sc3.webservices.user.structs.UserAPISignInResponse
import com.prireto.sc3.webservices.user.structs.UserAPISignUp
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.network.CsgHttpClientHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends the user API's requests on the app's queue and hands their answers on: reset-password
 * answers to [listeners], sign-up answers to [signUpEvents] (both through UserAPI), sign-in
 * refusals and failures to [errorListeners].
 */
class UserApiImpl(private val httpClientHolder: CsgHttpClientHolder) : CsgUserApi {

    val listeners = CsgSimpleEventDispatcher<Responses>()
    val signUpEvents = CsgSimpleEventDispatcher<SignUpResponseEvent>()
    val errorListeners: MutableList<(Responses?) -> Unit> = CopyOnWriteArrayList()

    private var signInRequest: Request<*>? = null

    /** A sign-in's transport failures, as the user API codes the sign-in screen shows. */
    private val signInFailures = object : ApiListener {
        override fun onGenericError() = notifySignInError(Responses.ERROR_UNKNOWN_RESPONSE)
        override fun onNoConnection() = notifySignInError(Responses.ERROR_CONNECTION_ERROR)
        override fun onTimeout() = notifySignInError(Responses.ERROR_TIMEOUT)
        override fun onSslError(itemName: String?, rootCause: Throwable?) = notifySignInError(Responses.ERROR_INVALID_CERTIFICATE)
    }

    override fun addResponseListener(listener: (Responses) -> Unit) = listeners.addListener(listener)

    fun notifyResponse(response: Responses) = listeners.dispatch(response)

    fun notifySignUpResponse(event: SignUpResponseEvent) = signUpEvents.dispatch(event)

    fun notifySignInError(error: Responses?) = errorListeners.forEach { it(error) }

    fun resetPassword(email: String, serverUrl: String) {
        httpClientHolder.requestQueue.add(UserAPIRequestSendResetPassword(UserAPIResetPassword(email), serverUrl).request)
    }

    /** The server's reply goes to [listener]; a request that gets none, to [errorListeners]. */
    fun signIn(body: UserAPISignIn, serverUrl: String, listener: Response.Listener<UserAPISignInResponse>) {
        val request = UserAPIRequestSignIn(body, serverUrl, listener)
        request.listener = signInFailures
        signInRequest = httpClientHolder.requestQueue.add(request.request)
    }

    /** A cancelled sign-in delivers nothing. */
    fun cancelSignIn() {
        signInRequest?.cancel()
    }

    fun signUp(body: UserAPISignUp, serverUrl: String) {
        httpClientHolder.requestQueue.add(UserAPIRequestSignUp(body, serverUrl).request)
    }

    /** A sign-up's reply (null when none came) and the code it counts as. */
    data class SignUpResponseEvent(val response: UserAPISignUpResponse?, val responseCode: Responses)
}
