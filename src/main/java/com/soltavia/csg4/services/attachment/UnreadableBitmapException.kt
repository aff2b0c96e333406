package com.soltavia.csg4.services.attachment

/** Image bytes that can't be read or decoded into a bitmap. */
class UnreadableBitmapException(message: String) : Exception(message)
