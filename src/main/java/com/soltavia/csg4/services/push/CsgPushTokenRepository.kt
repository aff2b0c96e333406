package com.soltavia.csg4.services.push

import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage

/** The device's push token as Firebase last handed it out. */
class CsgPushTokenRepository {
    fun saveToken(token: String) = GlobalStorage.setString(GlobalKey.PUSH_TOKEN, token)

    fun getToken(): String? = GlobalStorage.getString(GlobalKey.PUSH_TOKEN)
}
