package com.prireto.sc3.webservices.messaging.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.message.MessageServiceImpl;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.gson.reflect.TypeToken;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.structs.MessageStatus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the GetStatusForGuid API, to get the status of a sent item on the server.
 * Used to get receipt for previously sent messages.
 */
public class MessagingAPIRequestGetStatusForGUID extends MessagingAPIRequest {
    /**
     * Kept because the response is a map keyed by this guid.
     */
    public String guid;

    /**
     * Instantiates a new GetStatusForGUID request.
     * Parameters used are the stored user id and device id, and the GUID of the message.
     * URL and GET method are defined.
     *
     * @param guid     GUID of the message as sent to the server.
     */
    public MessagingAPIRequestGetStatusForGUID(String guid) {
        this.guid = guid;

        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("uid", PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID));
        msgMap.put("did", PrivateStorage.INSTANCE.getString(PrivateKey.USER_DID));
        msgMap.put("guid", guid);

        URL fullUrl = ApiRequest.buildUrlWithParams(CsgProvider.INSTANCE.getUrlProvider().getStatusForGuidUrl(), msgMap);
        URL strippedUrl = ApiRequest.stripQueryParams(fullUrl);

        ApiRequest req = new ApiRequest(
                Request.Method.GET,
                strippedUrl,
                fullUrl, null,
                this,
                this,
                ApiRequest.APIType.MESSAGING);

        request = req;
    }

    @Override
    public void onResponse(String responseString) {
        String logMessage = "Response: " + responseString;

        try {
            // TypeToken keeps the generic Map type that erasure would lose, so Gson builds
            // MessageStatus values.
            Type type = new TypeToken<Map<String, MessageStatus>>() {
            }.getType();

            Map<String, MessageStatus> map = NetworkFunctions.gson.fromJson(responseString, type);

            // An empty body or a guid absent from the reply gives null, and nothing is updated.
            MessageStatus status = map != null ? map.get(guid) : null;

            if (status != null) {
                // Only result 1 updates the stored status. getResult is an Integer, so a missing
                // result is skipped before unboxing.
                if (status.getResult() != null && status.getResult() == 1) {
                    ((MessageServiceImpl) CsgProvider.INSTANCE.getMessageService())
                            .updateMessageStatus(guid, Utils.toDbMessageStatus(status.getStatus()));
                }

            }
        } catch (Exception e) {
            // Any failure ends up rethrown as a RuntimeException, such as a service that is not
            // a MessageServiceImpl.
            String data = "Data: " + responseString;
            String message = "Status Response Exception";
            RuntimeException runtimeException = new RuntimeException(message, e);
            throw runtimeException;
        }
    }

    /**
     * No listener is told about a failed status lookup.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (error.networkResponse != null) {
                String errorString = new String(error.networkResponse.data, "utf-8");
            } else handleVolleyError(error);
        } catch (NullPointerException | UnsupportedEncodingException e) {
            // Error body empty, or invalid format
        }
    }
}
