/*
 * Gson-mapped lookup request with an optional uid, contact strings and a response-format flag.
 */
package com.soltavia.csg4.api

import com.google.gson.annotations.SerializedName

data class CsgAliasLookupRequestDTO(
    @SerializedName("uid")
    val uid: String?,
    @SerializedName("contacts")
    val contacts: Array<String>,
    @SerializedName("json_object_response")
    val isJsonObjectResponse: Boolean,
)
