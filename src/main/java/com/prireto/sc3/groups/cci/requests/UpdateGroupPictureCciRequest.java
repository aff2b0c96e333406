/*
 * Builds a change-picture-data command carrying the group uid, picture uri, authorization, key
 * material and type as JSON strings.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.groups.cci.CciAction;

import java.util.UUID;

public class UpdateGroupPictureCciRequest extends CciRequest {
    @SerializedName("group_suid")
    public String groupSuid;
    @SerializedName("uri")
    public String uri;
    @SerializedName("authorization")
    public String authorization;
    @SerializedName("key_material")
    public String keyMaterial;
    @SerializedName("type")
    public String type;

    /**
     * Parameters map one to one onto the fields; keyMaterial stays a string here, whereas
     * GroupDetailController keeps decoded bytes, and only groupSuid has a getter.
     */
    public UpdateGroupPictureCciRequest(String groupUid, String uri,
            String authorization, String keyMaterial, String type) {
        super(1, UUID.randomUUID().toString(), CciAction.CHANGE_PICTURE);
        this.groupSuid = groupUid;
        this.uri = uri;
        this.authorization = authorization;
        this.keyMaterial = keyMaterial;
        this.type = type;
    }

    public String getGroupSuid() {
        return groupSuid;
    }
}
