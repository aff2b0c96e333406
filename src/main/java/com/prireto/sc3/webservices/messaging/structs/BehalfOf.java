package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;

/**
 * The account an incoming message was sent on behalf of.
 */
public class BehalfOf {
    @SerializedName("uid")
    public String uid;

    @SerializedName("name")
    public String name;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
