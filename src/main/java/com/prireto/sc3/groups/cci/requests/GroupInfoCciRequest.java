/*
 * Builds a group-info command naming the group by its uid under group_suid; the version is 1 and
 * the request id a random UUID.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class GroupInfoCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;

    public GroupInfoCciRequest(String groupUid) {
        super(1, UUID.randomUUID().toString(), CciAction.GROUP_INFO);
        this.groupSuid = groupUid;
    }

    public String getGroupSuid() {
        return groupSuid;
    }
}
