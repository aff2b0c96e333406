/*
 * Gson target for the slot reply; every field has a default, so keys missing from the JSON leave
 * null or zero.
 */
package com.soltavia.csg4.api.vault

import com.google.gson.annotations.SerializedName

data class CsgSlotResponseDTO(
    @SerializedName("token") var token: String? = null,
    @SerializedName("uri") var uri: String? = null,
    @SerializedName("completed") var completed: Int = 0,
    @SerializedName("date") var date: Float = 0F,
    @SerializedName("id") var id: String? = null
)
