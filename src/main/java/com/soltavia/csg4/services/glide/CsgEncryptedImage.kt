/*
 * Model that the image loader resolves: a file path plus the key bytes for decrypting it. Equality
 * and hashing follow both values, so two instances with the same path and equal key bytes are
 * treated as the same image.
 */
package com.soltavia.csg4.services.glide

data class CsgEncryptedImage(
  val path: String?,
  val keyMaterial: ByteArray?
) {

  // Key material is compared by content, not by array identity
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CsgEncryptedImage

    if (path != other.path) return false
    if (keyMaterial != null) {
      if (other.keyMaterial == null) return false
      if (!keyMaterial.contentEquals(other.keyMaterial)) return false
    } else if (other.keyMaterial != null) return false

    return true
  }

  /**
   * Uses contentHashCode so that equal key arrays hash alike, matching equals. A null path or key
   * adds 0.
   */
  override fun hashCode(): Int {
    var result = path?.hashCode() ?: 0
    result = 31 * result + (keyMaterial?.contentHashCode() ?: 0)
    return result
  }
}
