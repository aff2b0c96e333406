/*
 * Gson target for one message status in a status reply. The status is kept as the raw server
 * string and converted to MessagingAPI.Status only when getStatus is called.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.MessagingApiErrors;

public class MessageStatus {

    @SerializedName("code")
    public MessagingApiErrors code;

    @SerializedName("guid")
    public String guid;

    @SerializedName("status")
    public String status;

    /**
     * This is an Integer, so a missing key stays null rather than 0, and callers must null-check
     * it before comparing.
     */
    @SerializedName("result")
    public Integer result;

    /**
     * The enum is stored in its string form, taken from getType, so getStatus can map it back
     * later.
     */
    public MessageStatus(String guid, MessagingAPI.Status status) {
        this.guid = guid;
        this.status = status.getType();
    }

    public String getGuid() {
        return guid;
    }

    public Integer getResult() {
        return result;
    }

    public MessagingAPI.Status getStatus() {
        return MessagingAPI.Status.getStatus(this.status);
    }
}
