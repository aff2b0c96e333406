/*
 * Builds a del-group command that names only the group, sent as group_suid, with version 1 and a
 * random request id.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class DeleteGroupCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;

    public DeleteGroupCciRequest(String groupUid) {
        super(1, UUID.randomUUID().toString(), CciAction.DELETE_GROUP);
        this.groupSuid = groupUid;
    }
}
