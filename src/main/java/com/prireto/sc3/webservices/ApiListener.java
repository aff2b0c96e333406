package com.prireto.sc3.webservices;

/**
 * Failure callbacks. BaseApiRequest.handleVolleyError calls at most one per error.
 */
public interface ApiListener {

    void onGenericError();

    void onNoConnection();

    void onTimeout();

    void onSslError(String itemName, Throwable rootCause);
}
