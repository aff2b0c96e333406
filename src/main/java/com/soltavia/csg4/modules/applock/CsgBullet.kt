package com.soltavia.csg4.modules.applock

/** One place of the PIN; full once a digit is typed there. */
data class CsgBullet(val id: Long, val full: Boolean)
