package com.soltavia.csg4.services.call

/**
 * Marker type with no members. Nothing in these files implements or uses it.
 */
interface CsgCall
