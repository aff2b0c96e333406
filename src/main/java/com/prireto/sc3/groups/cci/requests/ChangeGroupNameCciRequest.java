/*
 * Builds a change-name command carrying the group's uid as group_suid and the new name as
 * new_name.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class ChangeGroupNameCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;
    @SerializedName("new_name")
    public String newName;

    public ChangeGroupNameCciRequest(String groupUid, String newName) {
        // Version 1 and a random UUID request id, as in the other commands.
        super(1, UUID.randomUUID().toString(), CciAction.CHANGE_NAME);
        this.groupSuid = groupUid;
        this.newName = newName;
    }

    public String getGroupSuid() {
        return groupSuid;
    }

    public String getNewName() {
        return newName;
    }
}
