/*
 * Holds one backed-up group as Gson reads or writes it in JSON, under the snake_case keys given in
 * its annotations. It fills the CsgBackupEndpoint contract, so its keys, attachments, calls, key
 * exchanges and messages lists can be handled like any other endpoint's, and they can be
 * reassigned after construction. The id is @Transient, so Gson leaves it out of the JSON in both
 * directions.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

/**
 * [Gson] entity of a backed-up group.
 */
data class CsgBackupGroupDTO (
        @SerializedName("uid")
        val uid: String? = null,
        @SerializedName("initial_alias")
        val initialAlias: String? = null,
        @SerializedName("last_alias")
        val lastAlias: String? = null,
        @SerializedName("keys")
        override var keys: List<CsgBackupContactKeyDTO>? = null,
        @SerializedName("attachments")
        override var attachments: List<CsgBackupAttachmentDTO>? = null,
        @SerializedName("calls")
        override var calls: List<CsgBackupCallDTO>? = null,
        @SerializedName("key_exchanges")
        override var keyExchanges: List<CsgBackupKeyExchangeDTO>? = null,
        @SerializedName("messages")
        override var messages: List<CsgBackupMessageDTO>? = null,
        @SerializedName("active")
        val active: Boolean? = null,
        @SerializedName("favorite")
        val favorite: Boolean? = null,
        @SerializedName("notifications")
        var notifications: List<CsgBackupNotificationDTO>? = null,
        @SerializedName("members")
        var members: List<CsgBackupGroupMemberDTO>? = null,
        @SerializedName("group_name")
        var groupName: String? = null,
        @Transient
        override val id: Long,
) : CsgBackupEndpoint {

        /**
         * Method used to validate an entity instance.
         *
         * @return Returns `true` if the entity is valid.
         */
        fun isValid() : Boolean {
                // A group counts as valid only when uid, initialAlias and active are present.
                // lastAlias, groupName, favorite and every list may be null, so a group with no
                // members or messages still passes.
                return uid != null && initialAlias != null && active != null
        }
}
