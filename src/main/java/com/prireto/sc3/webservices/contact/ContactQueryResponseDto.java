package com.prireto.sc3.webservices.contact;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the alias lookup reply, keyed by the hashed alias: status 1 with the account's uid,
 * or status 0 with an error code (ContactApiError).
 */
public class ContactQueryResponseDto {

    @SerializedName("status")
    public int status;

    @SerializedName("uid")
    public String contactUid;

    @SerializedName("error_code")
    public String errorCode;
}
