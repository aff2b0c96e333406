package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

/**
 * [Gson] entity that represents the whole backup.
 *
 * @param contacts Optional list of [CsgBackupContactDTO].
 * @param groups Optional [CsgBackupGroupDTO] list.
 * @param pbxExtensions Optional [CsgBackupPbxExtensionDTO] list.
 */
data class CsgBackupDTO (
        @SerializedName("contacts")             val contacts: List<CsgBackupContactDTO>? = null,
        @SerializedName("groups")               val groups: List<CsgBackupGroupDTO>? = null,
        @SerializedName("pbx_extensions")       val pbxExtensions: List<CsgBackupPbxExtensionDTO>? = null,
)
