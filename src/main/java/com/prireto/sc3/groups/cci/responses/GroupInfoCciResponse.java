/*
 * Reply to a group-info request; the getters read the nested group object, so they throw
 * NullPointerException when the JSON had no group key and group stayed null.
 */
package com.prireto.sc3.groups.cci.responses;

import com.google.gson.annotations.SerializedName;

/*
 * Response class for GetGroupInfo operation
 */

public class GroupInfoCciResponse extends BaseCciResponse {

    @SerializedName("group")
    public Group group;

    public class Group {

        // Group unique id
        @SerializedName("suid")
        public String suid;

        // Group direction
        @SerializedName("direction")
        public String direction;

    }

    public String getSuid() {
        return group.suid;
    }
    public String getDirection() {
        return group.direction;
    }
}
