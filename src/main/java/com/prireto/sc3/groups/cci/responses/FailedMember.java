package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;

/*
 * Class containing the details of a member that failed to add or remove from group
 */

public class FailedMember {

    // Uid of the member which failed
    @SerializedName("uid")
    public String uid;

    // Code for failing to add/remove user
    @SerializedName("code")
    public int code;

    // Detail of the error reason
    @SerializedName("message")
    public String message;

    /**
     * code has no getter and is read directly. It is a primitive, so it reads 0 when absent.
     */
    public String getMessage() {
        return message;
    }

    public String getUid() {
        return uid;
    }

}
