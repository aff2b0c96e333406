/*
 * The outer envelope of the send request: user id, device id, a timestamp and the array of
 * MessageOut.
 */
package com.prireto.sc3.webservices.messaging.structs;

import com.google.gson.annotations.SerializedName;

public class MessageOutArray {

    @SerializedName("uid")
    public String uid;

    @SerializedName("did")
    public String did;

    @SerializedName("date")
    public String date;

    @SerializedName("messages")
    public MessageOut[] messages;

    public MessageOutArray(String uid, String did, double unixTime, MessageOut[] messages) {
        this.uid = uid;
        this.did = did;
        // The date goes out as a string in Double.toString form, so a unixTime of 12345678.0
        // becomes "1.2345678E7".
        this.date = Double.toString(unixTime);
        this.messages = messages;
    }
}
