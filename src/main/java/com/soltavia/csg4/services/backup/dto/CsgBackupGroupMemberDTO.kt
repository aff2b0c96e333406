package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

/**
 * [Gson] entity of a group member.
 *
 * @param uid Group member UID.
 * @param alias Group member alias.
 * @param permission Group member permission.
 * @param groupId Group ID.
 */
data class CsgBackupGroupMemberDTO (
        @SerializedName("uid")
        val uid: String?,
        @SerializedName("alias")
        val alias: String?,
        @SerializedName("permission")
        val permission: Int?,
        @Transient
        val groupId: Long,
) {

        /**
         * Method to know when the class is complete, in this case are not optional values.
         */
        fun isComplete() : Boolean {
                // A permission of 0 counts as present; only null fails. groupId is transient, so
                // it is not checked here.
                return uid != null && alias != null && permission != null
        }
}
