/*
 * Builds a list-members command for one group, sent as group_suid, with version 1 and a fresh
 * random request id like the other commands.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class ListMembersCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;

    public ListMembersCciRequest(String groupUid) {
        super(1, UUID.randomUUID().toString(), CciAction.LIST_MEMBERS);
        this.groupSuid = groupUid;
    }

    public String getGroupSuid() {
        return groupSuid;
    }
}
