/*
 * Holds one backed-up PBX extension read by Gson, with every field defaulting to null.
 */
package com.soltavia.csg4.services.backup.dto

import com.google.gson.annotations.SerializedName

data class CsgBackupPbxExtensionDTO(
    @SerializedName("pbx_alias") val pbxAlias: String? = null,
    @SerializedName("pbx_uid") val pbxUid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("extension") val extension: String? = null
) {
    /**
     * Only null is rejected, so empty strings pass.
     */
    val isValid: Boolean
        get() = pbxAlias != null && pbxUid != null && name != null && extension != null
}
