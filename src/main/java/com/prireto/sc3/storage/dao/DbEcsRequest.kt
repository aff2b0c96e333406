/*
 * Holds one ECS request record as nullable strings plus a version number, with getters for action,
 * groupUid and id. It has no DAO session or relation fields, so it carries plain data and
 * implements Serializable with only Long, Int and String fields.
 */
package com.prireto.sc3.storage.dao

import java.io.Serializable

class DbEcsRequest(
        @JvmField var id: Long? = null,
        @JvmField var version: Int = 0,
        @JvmField var requestId: String? = null,
        @JvmField var action: String? = null,
        @JvmField var groupUid: String? = null,
        @JvmField var groupAccessibility: String? = null,
        @JvmField var groupName: String? = null,
        @JvmField var members: String? = null,
        @JvmField var groupDirection: String? = null)
        : Serializable {

    /**
     * Leaves id, groupUid, groupAccessibility, groupName, members and groupDirection null. Only
     * version, requestId and action are set.
     */
    constructor(version: Int, requestId: String?, action: String?) : this() {
        this.version = version
        this.requestId = requestId
        this.action = action
    }

    fun getAction(): String? {
        return this.action
    }


    fun getGroupUid(): String? {
        return this.groupUid
    }


    fun getId(): Long? {
        return this.id
    }

}
