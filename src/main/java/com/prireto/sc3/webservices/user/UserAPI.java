/*
 * Connects user web-service calls to the user API object held by CsgProvider. Profile updates are
 * placed on the shared HTTP request queue. As the request listener, the class turns each reply or
 * transport failure into a UserApiResponses.Responses code and hands it to UserApiImpl. Sign-up
 * outcomes travel as a SignUpResponseEvent through notifySignUpResponse, while reset-password
 * outcomes go through notifyResponse as a bare code. Transport failures are pushed down both
 * paths.
 */
package com.prireto.sc3.webservices.user;

import android.text.TextUtils;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.user_api.UserApiImpl;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.user.requests.UserAPIRequest;
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSendProfileUpdate;
import com.prireto.sc3.webservices.user.structs.UserAPIProfileResponse;
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate;
import com.prireto.sc3.webservices.user.structs.UserAPIResetPasswordResponse;
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse;

public final class UserAPI implements UserAPIRequest.UserAPIListener
{
    /**
     * A single shared instance, so every request can be given the same listener.
     */
    public static final UserAPI INSTANCE = new UserAPI();

    public void updateProfile(UserAPIProfileUpdate updateData)
    {
        BaseApiRequest request = new UserAPIRequestSendProfileUpdate(updateData);
        // Only the wrapped request object is queued, and the call returns once it is added. Any
        // reply arrives later through the listener methods below.
        CsgProvider.INSTANCE.getHttpClientHolder().getRequestQueue().add(request.request);

        Logger.logMessage(UserAPI.class.getSimpleName(), "[PROFILE UPDATE] Profile update request added to queue");
    }

    public void onSignUpResponse(UserAPISignUpResponse response)
    {
        // Only E0205 (WARNING_REGISTRATION_SUCCESS_VERIFY_EMAIL) counts as a finished sign-up, and
        // it is reported as SUCCESS_SIGNUP_COMPLETE. Any other code, for example E0101, is
        // reported as ERROR_UNKNOWN_RESPONSE. A null response is reported the same way, and the
        // event then carries null.
        boolean signUpComplete = (response != null && response.getCode().equals(UserApiResponses.Responses.WARNING_REGISTRATION_SUCCESS_VERIFY_EMAIL));
        UserApiImpl.SignUpResponseEvent event = new UserApiImpl.SignUpResponseEvent(response, (signUpComplete ? UserApiResponses.Responses.SUCCESS_SIGNUP_COMPLETE : UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE));

        Logger.logMessage(UserAPI.class.getSimpleName(), "[SIGN UP] Sign up response received, notifying listener...");
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifySignUpResponse(event);
    }

    public void onResetPasswordResponse(UserAPIResetPasswordResponse response)
    {
        // A non-empty UID means success (E0108), whatever code the server sent. When the UID is
        // null or empty, TextUtils.isEmpty treats it as empty and the server's own code is passed
        // on.
        UserApiResponses.Responses responseCode = (TextUtils.isEmpty(response.getUID()) ? response.getCode() : UserApiResponses.Responses.SUCCESS_RESET_PASS);

        Logger.logMessage(UserAPI.class.getSimpleName(), "[RESET PASS] Reset pass response received, notifying listener...");
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifyResponse(responseCode);
    }

    public void onProfileResponse(UserAPIProfileResponse response)
    {
        // Profile responses are not handled
    }

    /**
     * The URL and the exception are not forwarded. Both listener paths receive only E1111, and the
     * sign-up event has no response.
     */
    @Override
    public void onSslError(String url, Throwable e)
    {
        UserApiImpl.SignUpResponseEvent event = new UserApiImpl.SignUpResponseEvent(null, UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifySignUpResponse(event);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifyResponse(UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE);
    }

    @Override
    public void onTimeout()
    {
        // Same pattern as the SSL case, with E4444 sent on both paths.
        UserApiImpl.SignUpResponseEvent event = new UserApiImpl.SignUpResponseEvent(null, UserApiResponses.Responses.ERROR_TIMEOUT);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifySignUpResponse(event);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifyResponse(UserApiResponses.Responses.ERROR_TIMEOUT);
    }

    @Override
    public void onNoConnection()
    {
        // Same pattern, with E3333 sent on both paths.
        UserApiImpl.SignUpResponseEvent event = new UserApiImpl.SignUpResponseEvent(null, UserApiResponses.Responses.ERROR_CONNECTION_ERROR);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifySignUpResponse(event);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifyResponse(UserApiResponses.Responses.ERROR_CONNECTION_ERROR);
    }

    @Override
    public void onGenericError()
    {
        // Any other failure becomes E0000 on both paths, the same code used for an unrecognised
        // sign-up reply.
        UserApiImpl.SignUpResponseEvent event = new UserApiImpl.SignUpResponseEvent(null, UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifySignUpResponse(event);
        ((UserApiImpl)(CsgProvider.INSTANCE.getUserApi())).notifyResponse(UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE);
    }
}
