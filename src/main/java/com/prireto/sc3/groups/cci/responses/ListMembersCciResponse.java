/*
 * Reply listing a group's members under the all_members key; toString adds them to the base
 * class's text on a new line, printing null when the array is absent.
 */
package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.requests.GroupMember;

import java.util.Arrays;

/*
 * Response class for List Members Operation
 */

public class ListMembersCciResponse extends BaseCciResponse {

    @SerializedName("all_members")
    public GroupMember[] allMembers;

    public GroupMember[] getAllMembers() {
        return allMembers;
    }

    @Override
    public String toString() {
        return super.toString() + "\nListMembersCciResponse{" +
                "members=" + Arrays.toString(allMembers) +
                "}";
    }
}
