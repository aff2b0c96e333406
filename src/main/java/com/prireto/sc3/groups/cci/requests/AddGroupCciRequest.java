/*
 * Builds the add-group command that Gson writes as JSON with the group name, accessibility,
 * direction and initial members under snake_case keys.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class AddGroupCciRequest extends CciRequest {
    @SerializedName("group_name")
    public String name;
    @SerializedName("group_accessibility")
    public String accessibility;
    @SerializedName("group_direction")
    public String direction;
    @SerializedName("initial_members")
    public GroupMember[] initialMembers;

    /**
     * Arguments come in the order accessibility, direction, name; the member array is kept by
     * reference, not copied.
     */
    public AddGroupCciRequest(String accessibility, String direction, String name, GroupMember[] groupMembers) {
        // Every instance gets version 1 and a fresh random UUID, so two requests with the same
        // arguments still carry distinct ids.
        super(1, UUID.randomUUID().toString(), CciAction.ADD_GROUP);
        this.accessibility = accessibility;
        this.direction = direction;
        this.name = name;
        this.initialMembers = groupMembers;
    }

    public String getAccessibility() {
        return accessibility;
    }

    public String getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    public GroupMember[] getInitialMembers() {
        return initialMembers;
    }
}
