/*
 * Gson target for the server's reply to one message in a send response. Besides its own guid, it
 * exposes the inherited date, messageId and mime type.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

/**
 * Per-message response from the message server.
 */
public class MessageResponse extends MessageStructBase {
    @SerializedName("guid")
    public String guid;

    public double getDate() {
        return date;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getGuid() {
        return guid;
    }

    public MessagingAPI.MimeType getMimeType() {
        return mime_type;
    }
}
