/*
 * Base for messaging requests: each instance takes the messaging API from CsgProvider, passes it
 * to BaseApiRequest, and starts a scope list holding "score" and the API's local id, which
 * subclasses copy into outgoing messages.
 */
package com.prireto.sc3.webservices.messaging.requests;

import com.android.volley.Response;
import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.webservices.ApiListener;
import com.prireto.sc3.webservices.BaseApiRequest;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

import java.util.ArrayList;

public abstract class MessagingAPIRequest extends BaseApiRequest implements Response.Listener<String>, Response.ErrorListener {
    public final String logTag = getClass().getSimpleName();

    public ArrayList<String> scopes = new ArrayList<>();
    public MessagingAPI api = CsgProvider.INSTANCE.getMessagingApi();

    /**
     * listener3 starts as the same messaging API object, and subclasses cast it back to
     * MessagingAPI to reach its listener.
     */
    public MessageAPIListener listener3 = api;

    public interface MessageAPIListener extends ApiListener {
    }

    public MessagingAPIRequest() {
        super(CsgProvider.INSTANCE.getMessagingApi());
        scopes.add("score");
        scopes.add(api.localId);
    }
}
