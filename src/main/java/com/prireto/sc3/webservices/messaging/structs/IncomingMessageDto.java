/*
 * Gson target for one incoming message. The fields declared here, plus the inherited body, core,
 * date, id, mime_type and from, are filled from the JSON keys named in @SerializedName, and the
 * getters expose them.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.messaging.MessagingAPI;

import java.util.List;

/**
 * Represents an incoming message as returned by the message server.
 */
public class IncomingMessageDto extends MessageStructBase {
    @SerializedName("uid")
    public String uid;

    @SerializedName("from_uid")
    public String from_uid;

    @SerializedName("to")
    public To to;

    @SerializedName("status")
    public String status;

    @SerializedName("guid")
    public String guid;

    @SerializedName("behalf_of")
    public BehalfOf behalfOf;

    public BehalfOf getBehalfOf() {
        return behalfOf;
    }

    public String getBody() {
        return body;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns the inherited core list, the same field that MessageOut fills with the request
     * scopes.
     */
    public List<String> getCores() {
        return core;
    }

    public double getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public MessagingAPI.MimeType getMimeType() {
        return mime_type;
    }

    public To getTo() {
        return to;
    }

    public String getStatus() {
        return status;
    }

    public String getGuid() {
        return guid;
    }

    public String getFrom() {
        return from;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    /**
     * To is a non-static inner class, so creating one directly needs an enclosing
     * IncomingMessageDto instance.
     */
    public class To {
        @SerializedName("tid")
        public String tid;
        @SerializedName("cn")
        public String cn;
        @SerializedName("msisdn")
        public String msisdn;

        public String getCn() {
            return cn;
        }
    }

    /**
     * Lets callers overwrite the uid after parsing.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
