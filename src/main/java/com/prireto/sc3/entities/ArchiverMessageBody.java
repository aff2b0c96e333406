/*
 * Carries one message's data for archiving as a Gson-mapped object with the snake_case keys given
 * in each @SerializedName. The constructor fills every field except behalfOf, which stays null
 * until setBehalfOf is called.
 */
package com.prireto.sc3.entities;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.enums.ArchiverMessageType;

public class ArchiverMessageBody {

    @SerializedName("behalf_of")
    public String behalfOf;

    @SerializedName("encrypted_body")
    public String encryptedBody;

    @SerializedName("auth_token")
    public String authToken;

    @SerializedName("original_peer")
    public String originalPeer;

    @SerializedName("attachment_uri")
    public String attachmentUri;

    /**
     * A double, so it maps to a JSON number rather than a string.
     */
    @SerializedName("original_date")
    public double originalDate;

    @SerializedName("message_type")
    public String messageType;

    @SerializedName("version")
    public String version;

    @SerializedName("fingerprint")
    public String fingerprint;

    public ArchiverMessageBody(String encryptedBody,
                               String authToken,
                               String originalPeer,
                               String attachmentUri,
                               double originalDate,
                               ArchiverMessageType messageType,
                               String fingerprint
    ) {
        this.encryptedBody = encryptedBody;
        this.authToken = authToken;
        this.originalPeer = originalPeer;
        this.attachmentUri = attachmentUri;
        this.originalDate = originalDate;
        // Stored as lowercase text, e.g. MESSAGE_INCOMING becomes "message_incoming"; a null
        // messageType throws NullPointerException here.
        this.messageType = messageType.toString().toLowerCase();
        // Fixed for every instance; callers cannot pass a version through the constructor.
        this.version = "1.0.0";
        this.fingerprint = fingerprint;
    }

    public void setBehalfOf(String behalfOf) {
        this.behalfOf = behalfOf;
    }
}
