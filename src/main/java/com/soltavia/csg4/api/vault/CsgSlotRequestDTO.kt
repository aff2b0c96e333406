/*
 * JSON body of the vault slot POST: a random id, the user and device ids, and a lifetime and
 * creation time, both in seconds.
 */
package com.soltavia.csg4.api.vault

import com.google.gson.annotations.SerializedName

data class CsgSlotRequestDTO (
    @SerializedName("id") val id: String,
    @SerializedName("uid") val uid: String,
    @SerializedName("did") val did: String,
    @SerializedName("ttl") val ttl: Double,
    @SerializedName("date") val date: Double)
