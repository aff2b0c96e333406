/*
 * The send-response body: a count, and a map from message id to its MessageResponse.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MessageResponseList {

    @SerializedName("messages")
    public int messages;

    @SerializedName("result")
    public Map<String, MessageResponse> result;

    public int getMessages() {
        return messages;
    }

    /**
     * Returns null for an unknown key, and throws NullPointerException if the result map was
     * absent from the JSON.
     */
    public MessageResponse getResponse(String guid){
        return result.get(guid);
    }
}
