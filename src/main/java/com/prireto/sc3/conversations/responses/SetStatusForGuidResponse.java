/*
 * Holds a server reply to a status change for one guid, filled by Gson from the JSON keys named in
 * each @SerializedName; toString prints all four fields, including guid, which has no getter.
 */
package com.prireto.sc3.conversations.responses;

import com.google.gson.annotations.SerializedName;

public class SetStatusForGuidResponse {
    @SerializedName("guid")
    public String guid;

    @SerializedName("status")
    public String status;

    /**
     * A plain int, so when the reply has no "result" key it stays at the Java default of 0.
     */
    @SerializedName("result")
    public int result;

    @SerializedName("code")
    public String code;

    public String getCode() {
        return code;
    }

    public int getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SetStatusForGuidResponse{");
        sb.append("guid='").append(guid).append('\'');
        sb.append(", status='").append(status).append('\'');
        sb.append(", result=").append(result);
        sb.append(", code='").append(code).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
