/*
 * Base of every group command: subclasses pass version, request id and action to the constructor,
 * and Gson writes them under version, req_id and action next to the subclass fields.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

public abstract class CciRequest {
    @SerializedName("version")
    public int version;
    @SerializedName("req_id")
    public String requestId;
    @SerializedName("action")
    public CciAction action;

    public CciRequest(int version, String reqId, CciAction action) {
        this.version = version;
        this.requestId = reqId;
        this.action = action;
    }

    public CciAction getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getVersion() {
        return version;
    }
}
