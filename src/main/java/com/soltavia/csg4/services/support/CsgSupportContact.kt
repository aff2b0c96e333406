package com.soltavia.csg4.services.support

/** The support account that the user's profile names. */
class CsgSupportContact(val uid: String?, val alias: String?)
