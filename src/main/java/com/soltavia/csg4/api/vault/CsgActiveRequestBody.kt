package com.soltavia.csg4.api.vault

/**
 * Marker interface for active request bodies.
 */
interface CsgActiveRequestBody
