/*
 * Extends the add-group response with the full member list, which Gson reads from the all_members
 * JSON key.
 */
package com.prireto.sc3.groups.cci.notifications;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.responses.AddGroupCciResponse;

public class AddGroupCciNotification extends AddGroupCciResponse {
    @SerializedName("all_members")
    public GroupMember[] allMembers;

    public GroupMember[] getAllMembers() {
        return allMembers;
    }
}
