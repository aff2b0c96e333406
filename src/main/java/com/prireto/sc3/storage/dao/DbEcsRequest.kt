package com.prireto.sc3.storage.dao

import java.io.Serializable

class DbEcsRequest(
        @JvmField var id: Long? = null,
        @JvmField var type: Int = 0,
        @JvmField var url: String? = null,
        @JvmField var body: String? = null,
        @JvmField var token: String? = null,
        @JvmField var name: String? = null,
        @JvmField var value: String? = null,
        @JvmField var path: String? = null,
        @JvmField var signature: String? = null)
        : Serializable {

    /**
     * Leaves id, token, name, value, path and signature null. Only type, url and body are set.
     */
    constructor(type: Int, url: String?, body: String?) : this() {
        this.type = type
        this.url = url
        this.body = body
    }

    fun getBody(): String? {
        return this.body
    }


    fun getToken(): String? {
        return this.token
    }


    fun getId(): Long? {
        return this.id
    }

}
