/*
 * Common fields of every CCI response, filled by Gson from the JSON keys in each SerializedName,
 * which can differ from the field names (req_id becomes requestId, group_suid becomes groupUid).
 * Subclasses add their own fields and extend toString by appending to this class's text.
 */
package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;
import com.prireto.sc3.groups.cci.CciErrorCode;

public class BaseCciResponse {

    @SerializedName("version")
    public int version;

    @SerializedName("req_id")
    public String requestId;

    @SerializedName("action")
    public CciAction action;

    @SerializedName("result")
    public int result;

    @SerializedName("code")
    public CciErrorCode code;

    @SerializedName("message")
    public String message;

    @SerializedName("group_suid")
    public String groupUid;

    @SerializedName("requester_uid")
    public String requesterUid;

    public CciAction getAction() {
        // Never returns null: a reply whose action is null, as when the JSON has no action key,
        // reports CciAction.UNKNOWN so callers can switch on it safely.
        return action == null ? CciAction.UNKNOWN : action;
    }

    public String getGroupUid() {
        return groupUid;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequesterUid() {
        return requesterUid;
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Lists all eight fields, with the strings in single quotes; result and version print as 0
        // when the JSON left them out, since ints default to 0.
        final StringBuilder sb = new StringBuilder("BaseCciResponse{version=");
        sb.append(version);
        sb.append(", requestId='");
        sb.append(requestId).append('\'').append(", action=");
        sb.append(action);
        sb.append(", result=");
        sb.append(result);
        sb.append(", code=");
        sb.append(code);
        sb.append(", message='");
        sb.append(message).append('\'').append(", groupUid='");
        sb.append(groupUid).append('\'').append(", requesterUid='");
        sb.append(requesterUid).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
