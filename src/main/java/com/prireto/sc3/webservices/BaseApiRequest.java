/*
 * Maps a Volley failure to at most one ApiListener callback. A NoConnectionError caused by an SSL
 * handshake or peer verification error becomes onSslError. Other connection failures first try the
 * request's retry policy, timeouts become onTimeout and everything else becomes onGenericError.
 * The request and retryEnabled fields must be set before errors arrive for the retry path to run.
 */
package com.prireto.sc3.webservices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.prireto.sc3.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import app.text.util.StringUtils;

public class BaseApiRequest {

    public ApiRequest request = null;
    public ApiListener listener;

    public boolean retryEnabled = true;

    public BaseApiRequest(ApiListener listener) {
        this.listener = listener;
    }

    public void handleVolleyError(VolleyError volleyError) {

        // Without a listener nothing runs, not even the retry.
        if (listener == null) return;

        if(volleyError instanceof NoConnectionError) {
            Throwable rootCauseThrowable = volleyError.getCause();

            if(
                    (rootCauseThrowable instanceof SSLHandshakeException) ||
                            (rootCauseThrowable instanceof SSLPeerUnverifiedException)
                    ) {

                String errorMessage = volleyError.getMessage();

                // The cause one level deeper is used when there is one, giving the listener the
                // more specific exception; the message passed is still the outer error's.
                if(volleyError.getCause().getCause() != null) {
                    rootCauseThrowable = volleyError.getCause().getCause();
                }

                listener.onSslError(errorMessage, rootCauseThrowable);
                Logger.logMessage(
                        getClass().getName(),
                        StringUtils.newStringBuilder("SSL certificate error: ")
                                .append(volleyError.getCause().getMessage())
                                .toString()
                );
            }
            else {
                try{
                    // A retry needs a request, a policy and retryEnabled, and the policy is cast
                    // to DefaultRetryPolicy, which ApiRequest's shorter constructors install. A
                    // successful retry returns with no callback. Once the policy's retries are
                    // used up, retry throws and onNoConnection is reported; with two allowed
                    // retries, the third call throws.
                    if (request != null && request.getRetryPolicy() != null && retryEnabled) {
                        Logger.logMessage(getClass().getName(), "Applying retry policy for " + request);
                        ((DefaultRetryPolicy) request.getRetryPolicy()).retry(new NoConnectionError());
                        return;
                    }
                }
                catch (VolleyError retryFailure) {
                    Logger.logMessage(getClass().getName(), "Retry failed");
                }

                listener.onNoConnection();
                Logger.logMessage(getClass().getName(), "No connection error response");
            }
        }
        else if(volleyError instanceof TimeoutError) {
            listener.onTimeout();
            Logger.logMessage(getClass().getName(), "Timeout error response");
        }
        else {
            listener.onGenericError();
        }
    }
}
