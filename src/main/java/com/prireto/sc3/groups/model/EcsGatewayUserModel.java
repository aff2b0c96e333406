/*
 * Gson model for one entry of ecs_gateway_users in a profile reply: a uid and an alias.
 */
package com.prireto.sc3.groups.model;

import com.google.gson.annotations.SerializedName;

public class EcsGatewayUserModel {
    @SerializedName("uid")
    public String uid;

    @SerializedName("alias")
    public String alias;

    public String getAlias() {
        return alias;
    }

    public String getUid() {
        return uid;
    }
}
