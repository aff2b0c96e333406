package com.soltavia.csg4.services.attachment

/**
 * The generated equals and hashCode compare keyMaterial by array identity, not by content.
 */
data class CsgAttachmentDataResult(val path: String, val keyMaterial: ByteArray)
