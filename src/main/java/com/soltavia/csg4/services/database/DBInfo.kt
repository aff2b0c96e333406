package com.soltavia.csg4.services.database

import com.google.gson.annotations.SerializedName

//KEY will hold: account alias + ServerURL

data class DBInfo (
    @SerializedName("a")
    val uid: String,

    @SerializedName("b")
    val password: String,

    @SerializedName("c")
    val key: String
)
