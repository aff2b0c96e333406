package com.prireto.sc3.webservices.messaging.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.Message;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.structs.MessageOut;
import com.prireto.sc3.webservices.messaging.structs.MessageOutArray;
import com.prireto.sc3.webservices.messaging.structs.MessageResponse;
import com.prireto.sc3.webservices.messaging.structs.MessageResponseList;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Extends the parent MessagingAPIRequest class to enable the
 * sending of contact accept messages.
 */
public class MessagingAPIRequestContactAccept extends MessagingAPIRequest {

    //  outgoingMessages maps the DB id of each outgoing message to the message
    //  and will be accessed when the response is received.
    public Map<String, MessageOut> outgoingMessages = new HashMap<String, MessageOut>();

    /**
     * Constructor.
     *
     * @param  msgs     messages to answer with a contact response.
     */
    public MessagingAPIRequestContactAccept(Message[] msgs) {

        //  Create a MessageOut for every message, as per the requirements of the request.
        String from = PrivateStorage.INSTANCE.getString(PrivateKey.USER_OUTGOING_ID);

        // An empty array still builds and posts a request whose messages array is empty.
        for (Message msg : msgs) {

            // The TTL is seven days in seconds, 7 × 86400 = 604800. Each message gets a fresh
            // random UUID as its message id.
            MessageOut mo = new MessageOut(
                    from,
                    msg.recipient,
                    MessagingAPI.MimeType.TEXT_CONTACT_RESPONSE,
                    msg.body,
                    TimeUnit.DAYS.toSeconds(7),
                    msg.outgoingUid,
                    scopes,
                    UUID.randomUUID().toString(),
                    1
            );

            // Messages are keyed by msg.outgoingUid, so messages sharing that id overwrite each
            // other and only the last one is sent.
            outgoingMessages.put(mo.getDBID(), mo);
        }

        //  UID and DID are the saved user IDs
        String uid = PrivateStorage.INSTANCE.getString(PrivateKey.USER_UID);
        String did = PrivateStorage.INSTANCE.getString(PrivateKey.USER_DID);

        //  Current timestamp, in a UNIX format
        double unixTime = System.currentTimeMillis() / 1000L;

        //  array of outgoing messages is distilled from the map of all outgoingMessages.
        MessageOut[] outArray = outgoingMessages.values().toArray(new MessageOut[0]);

        //  Build the outer data structure
        MessageOutArray message = new MessageOutArray(
                uid,
                did,
                unixTime,
                outArray
        );

        //  Assemble the POST request.
        HashMap<String, String> msgMap = new HashMap<String, String>();

        // No query parameters are added here; uid and did travel in the JSON body.
        URL fullUrl = ApiRequest.buildUrlWithParams(CsgProvider.INSTANCE.getUrlProvider().getSendUrl(), msgMap);
        URL strippedUrl = ApiRequest.stripQueryParams(fullUrl);

        String jsonBody = NetworkFunctions.gson.toJson(message);

        // This object is both the success and the error listener, so the reply lands in onResponse
        // or onErrorResponse below.
        ApiRequest req = new ApiRequest(
                Request.Method.POST,
                strippedUrl,
                fullUrl,
                jsonBody,
                this,
                this,
                ApiRequest.APIType.MESSAGING);

        request = req;
    }

    @Override
    public void onResponse(String responseString) {
        String logMessage = "Response: " + responseString;

        MessageResponseList mrl;
        // A parse failure is rethrown as a RuntimeException rather than reported to the listener.
        try {
            //  Parse the string into a MessageResponseList object
            mrl = NetworkFunctions.gson.fromJson(responseString, MessageResponseList.class);
        } catch (Exception e) {
            String data = "Data: " + responseString;
            String message = "JSON Exception";
            RuntimeException runtimeException = new RuntimeException(message, e);
            throw runtimeException;
        }
        // Responses are looked up by the same DB id that keys outgoingMessages.
        for (MessageOut originalMessage : outgoingMessages.values()) {
            MessageResponse mr = mrl.getResponse(originalMessage.getDBID());
            //  If the response exists and its result is non-zero, pass it on to the API listener.
            if (mr != null) {
                // Only a non-zero result reaches the listener, together with the recipient. A zero
                // result or a missing entry gives no callback.
                if (mr.getResult() != 0) {
                    // listener3 is initialised to api, a MessagingAPI, so this cast holds unless
                    // the field is reassigned.
                    MessagingAPI.Listener apiListener = ((MessagingAPI) listener3).listener;
                    if (apiListener != null)
                        apiListener.onMessageReceived(originalMessage.getTo(), mr);
                } else {
                    mr.getCode();
                }
            }
        }
    }

    /**
     * Every message in the batch is reported to onConversationItem with a null item before the
     * error itself is handled.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        //  If error is detected, notify the listener for every message, then handle the error
        for (MessageOut outMessages : this.outgoingMessages.values()) {
            MessagingAPI.Listener apiListener = ((MessagingAPI) listener3).listener;
            if (apiListener != null)
                apiListener.onConversationItem(outMessages.getDBID(), null);
        }
        try {
            // handleVolleyError runs only when no network response came back.
            if (error.networkResponse != null) {
                String errorString = new String(error.networkResponse.data, "utf-8");
            } else
                handleVolleyError(error);
        } catch (NullPointerException | UnsupportedEncodingException e) {
            // Error body empty, or invalid format
        }
    }
}
