package com.soltavia.csg4.services.push

/** The push token the backend registered, and the app version it was registered with. */
class CsgPushToken(val token: String, val appVersion: String)
