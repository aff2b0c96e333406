package com.soltavia.csg4.services.user_api

import com.prireto.sc3.webservices.user.UserApiResponses.Responses

/**
 * The user API as the screens see it: [addResponseListener] tells a listener each answer to a
 * reset-password request, and each transport failure.
 */
interface CsgUserApi {
    fun addResponseListener(listener: (Responses) -> Unit)
}
