package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.requests.GroupMember;

/*
 * Response class for an Add Member or Remove Member operation
 */

public class EditMembersCciResponse extends BaseCciResponse {

    /**
     * This stays null, not empty, when "failed_members" is absent.
     */
    public FailedMember[] getFailedMembers() {
        return failedMembers;
    }

    // List of members where operation failed
    @SerializedName("failed_members")
    public FailedMember[] failedMembers;

    /**
     * This stays null, not empty, when "modified_members" is absent. Both arrays can be filled at
     * once, since some members can succeed while others fail.
     */
    public GroupMember[] getModifiedMembers() {
        return modifiedMembers;
    }

    // List of members which have been successfully modified
    @SerializedName("modified_members")
    public GroupMember[] modifiedMembers;

}
