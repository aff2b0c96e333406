/*
 * An outgoing message as serialized into the send request body. It fills the shared fields
 * inherited from MessageStructBase and adds the recipient.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

import java.util.List;

/**
 * Represents message object as passed to the server.
 */
public class MessageOut extends MessageStructBase {

    @SerializedName("to")
    public String to;

    /**
     * ttl is in whatever unit the caller passes; the contact-accept request gives 7 days in
     * seconds, 604800. The id also serves as the DB id returned by getDBID, and the scopes list is
     * stored by reference.
     */
    public MessageOut(String from, String to, MessagingAPI.MimeType mimeType, String body, long ttl, String id, List<String> scopes, String messageId, int version) {
        this.from = from;
        this.to = to;
        this.mime_type = mimeType;
        this.body = body;
        this.checksum = "1c5afb6329d46ef6ff44ca168916ad04";
        this.ttl = ttl;
        this.id = id;
        this.version = version;
        this.core = scopes;
        // The timestamp is truncated to whole seconds, because the long division drops the
        // milliseconds.
        this.date = System.currentTimeMillis() / 1000L;
        this.messageId = messageId;
    }

    public String getDBID() {
        return this.id;
    }

    public String getTo() {
        return this.to;
    }
}
