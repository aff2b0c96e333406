/*
 * Pairs an attachment file path with its raw key material bytes.
 */
package com.soltavia.csg4.services.attachment

data class CsgAttachmentDataResult(@JvmField val path: String, @JvmField val keyMaterial: ByteArray)
