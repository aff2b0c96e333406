package com.soltavia.csg4.services.push.responses

/** The backend's answer to a push registration: status 1 and the token it keeps, or another status. */
class CsgPushResponse(val status: Int, val token: String?)
