/*
 * Fetches the messages waiting on the server with a GET that carries the stored user id and device
 * id as query parameters. The constructor only builds the ApiRequest and stores it in request. A
 * non-blank reply is parsed into an IncomingMessageDtoArray and handed to the messaging API's
 * dispatchIncomingMessages. A failed request instead calls onAllMessagesReceived on the API's
 * listener, if one is set.
 */
package com.prireto.sc3.webservices.messaging.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDtoArray;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

/**
 * Calls the GetAllMessages API to collect messages waiting on the server.
 * <p>
 * This is a GET request and does not incorporate a body.
 */
public class MessagingAPIRequestGetAllMessages extends MessagingAPIRequest {
    /**
     * Instantiates a GetAllMessages request.
     * Parameters used are the stored user id and device id.
     * URL, GET method and request retries are defined.
     */
    public MessagingAPIRequestGetAllMessages() {
        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("uid", PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID));
        msgMap.put("did", PrivateStorage.INSTANCE.getString(PrivateKey.USER_DID));

        URL fullUrl = ApiRequest.buildUrlWithParams(CsgProvider.INSTANCE.getUrlProvider().getAllMessagesUrl(), msgMap);
        URL strippedUrl = ApiRequest.stripQueryParams(fullUrl);

        // The retry policy starts with a 2500 ms timeout, allows up to 6 retries, and grows the
        // timeout by 65% on each retry, so 2500 ms becomes 4125 ms on the first retry.
        ApiRequest req = new ApiRequest(
                Request.Method.GET,
                strippedUrl,
                fullUrl,
                null,
                this,
                this,
                ApiRequest.APIType.MESSAGING,
                new DefaultRetryPolicy(2500, 6, 0.65f));

        request = req;
    }

    @Override
    public void onResponse(String responseString) {
        if (responseString != null) {
            try {
                // A null, empty or whitespace-only body returns without dispatching, so no
                // listener is called for it.
                if (responseString.trim().isEmpty()) {
                    return;
                }
                String logMessage = "Response: " + responseString;
                IncomingMessageDtoArray resultArray = NetworkFunctions.gson.fromJson(responseString, IncomingMessageDtoArray.class);
                ((MessagingAPI) listener3).dispatchIncomingMessages(resultArray);

            } catch (Exception e) {
                // Parse failures, and any exception from dispatching, are logged and swallowed
                // rather than rethrown.
                Logger.logMessage(logTag, String.format("Unable to retrieve all messages. %s", e.getMessage()));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, and hashCode is the same constant for all of them, so
        // a set or map keyed on these requests would hold at most one GetAllMessages request. A
        // subclass instance also counts as equal.
        return o instanceof MessagingAPIRequestGetAllMessages;
    }

    @Override
    public int hashCode() {
        return MessagingAPIRequestGetAllMessages.class.getName().hashCode();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        MessagingAPI.Listener apiListener = ((MessagingAPI) listener3).listener;
        if (apiListener != null)
            apiListener.onAllMessagesReceived();

        try {
            // When the server sent a response, its body is decoded as UTF-8 but not used further.
            // Only errors without a network response go to handleVolleyError.
            if (error.networkResponse != null) {
                String errorString = new String(error.networkResponse.data, "utf-8");
            } else handleVolleyError(error);
        } catch (NullPointerException | UnsupportedEncodingException e) {
            // Error body empty, or invalid format
        }
    }
}
