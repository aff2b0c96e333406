/*
 * Holds the JSON reply to a group-creation request, read through Gson's SerializedName keys on top
 * of the common fields in BaseCciResponse. Besides the group's name, alias, direction and
 * accessibility, it carries the members the server could not add, each as a FailedMember.
 */
package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AddGroupCciResponse extends BaseCciResponse {

    public String getGroupAlias() {
        return groupAlias;
    }

    @SerializedName("group_alias")
    public String groupAlias;

    public String getGroupDirection() {
        return groupDirection;
    }

    @SerializedName("group_direction")
    public String groupDirection;

    public String getGroupName() {
        return groupName;
    }

    @SerializedName("group_name")
    public String groupName;

    public FailedMember[] getFailedMembers() {
        return failedMembers;
    }

    @SerializedName("failed_members")
    public FailedMember[] failedMembers;

    @Override
    public String toString() {
        // Starts with the base class's text and puts this class's fields on a new line; a null
        // failedMembers array prints as null through Arrays.toString.
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\nAddGroupCciResponse{groupName='");
        sb.append(groupName).append('\'').append(", groupAlias='");
        sb.append(groupAlias).append('\'').append(", groupAccessibility='");
        sb.append(groupAccessibility).append('\'').append(", groupDirection='");
        sb.append(groupDirection).append('\'').append(", failedMembers=");
        sb.append(Arrays.toString(failedMembers)).append('}');
        return sb.toString();
    }

    @SerializedName("group_accessibility")
    public String groupAccessibility;
}
