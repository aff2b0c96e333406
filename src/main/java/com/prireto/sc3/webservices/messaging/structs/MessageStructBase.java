/*
 * Gson fills these fields by their serialized names. A key missing from the JSON leaves the Java
 * default (null, 0 or 0.0), so a reply without a result reads as 0.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.MessagingApiErrors;

import java.util.List;

/**
 * Fields shared by outgoing messages, incoming messages and the server's per-message replies.
 */
public abstract class MessageStructBase {
    @SerializedName("from")
    public String from;

    @SerializedName("body")
    public String body;

    @SerializedName("checksum")
    public String checksum;

    @SerializedName("ttl")
    public long ttl;

    @SerializedName("id")
    public String id;

    @SerializedName("version")
    public int version;

    @SerializedName("core")
    public List<String> core;

    @SerializedName("date")
    public double date;

    @SerializedName("message_id")
    public String messageId;

    @SerializedName("mime_type")
    public MessagingAPI.MimeType mime_type;

    @SerializedName("result")
    public int result;

    /**
     * Gson returns null for a code that matches no MessagingApiErrors constant, and for a missing
     * code, so callers of getCode must allow null.
     */
    @SerializedName("code")
    public MessagingApiErrors code;

    public int getResult() {
        return result;
    }

    public MessagingApiErrors getCode() {
        return code;
    }
}
