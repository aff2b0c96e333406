/*
 * Builds an edit-members command that pairs a group uid with the member entries to change, and
 * defines value equality over those two fields.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.Arrays;
import java.util.UUID;

public class EditMembersCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;
    @SerializedName("members")
    public GroupMember[] members;

    public EditMembersCciRequest(String groupUid, GroupMember[] members) {
        super(1, UUID.randomUUID().toString(), CciAction.EDIT_MEMBERS);
        this.groupSuid = groupUid;
        this.members = members;
    }

    public String getGroupSuid() {
        return groupSuid;
    }

    public GroupMember[] getMembers() {
        return members;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || EditMembersCciRequest.class != obj.getClass())
            return false;

        EditMembersCciRequest that = (EditMembersCciRequest) obj;

        // Equality skips version, request id and action, so two requests for the same group and
        // members are equal despite different UUIDs; members are compared in order with
        // GroupMember.equals.
        if (groupSuid != null ? !groupSuid.equals(that.groupSuid) : that.groupSuid != null)
            return false;

        return Arrays.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, and Arrays.hashCode makes arrays with equal
        // members in the same order hash alike.
        int result = groupSuid != null ? groupSuid.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(members);
        return result;
    }
}
