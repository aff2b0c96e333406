/*
 * Describes one group member as sent and received in group commands. uid, alias, permission, name
 * and action are JSON fields, while state is local bookkeeping that starts at 1 and becomes 2
 * after markUpdated.
 */
package com.prireto.sc3.groups.cci.requests;

import com.google.gson.annotations.SerializedName;

public class GroupMember {
    @SerializedName("uid")
    public String uid;
    @SerializedName("alias")
    public String alias;
    @SerializedName("permission")
    public int permission = 0;
    @SerializedName("name")
    public String name;
    @SerializedName("action")
    public String action;
    /**
     * transient keeps state out of Gson's JSON, so it is never sent and is not read back from a
     * reply.
     */
    public transient int state = 1;

    /**
     * No-arg constructor for Gson, which leaves permission at 0 and state at 1 unless the JSON
     * sets permission.
     */
    public GroupMember() {
    }

    public GroupMember(String uid, String alias, int permission) {
        this.uid = uid;
        this.alias = alias;
        this.permission = permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public String getUid() {
        return uid;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public int getPermission() {
        return permission;
    }

    public int getState() {
        return state;
    }

    public String getAction() {
        return action;
    }

    public void markUpdated() {
        this.state = 2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || GroupMember.class != obj.getClass())
            return false;

        GroupMember that = (GroupMember) obj;

        if (permission != that.permission)
            return false;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null)
            return false;

        if (alias != null ? !alias.equals(that.alias) : that.alias != null)
            return false;

        return action != null ? action.equals(that.action) : that.action == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, e.g. with uid, alias and action null and
        // permission 2 the steps give 0, 0, 2 and then 62.
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + permission;
        result = 31 * result + (action != null ? action.hashCode() : 0);
        return result;
    }
}
