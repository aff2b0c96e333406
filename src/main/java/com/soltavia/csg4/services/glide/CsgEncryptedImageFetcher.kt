/*
 * Glide data fetcher that turns a model into a decrypted image stream. It decrypts the whole file
 * into memory through the attachment service, then hands a byte stream to the callback. A missing
 * path or key, or a null decryption result, is reported as a load failure.
 */
package com.soltavia.csg4.services.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.attachment.AttachmentServiceImpl
import java.io.InputStream
import java.net.URI

class CsgEncryptedImageFetcher(private val encryptedImage: CsgEncryptedImage) : DataFetcher<InputStream> {

  /**
   * Set only on success. cleanup closes this reference.
   */
  var stream: InputStream? = null

  override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
    // Both fields are required. If either is null, the load fails without touching the attachment
    // service.
    if(encryptedImage.keyMaterial != null && encryptedImage.path != null) {
      val uri = URI.create(encryptedImage.path)
      val path = uri.path

      // The cast requires the provider's service to be AttachmentServiceImpl; any other
      // implementation throws ClassCastException.
      val byteArray = (CsgProvider.attachmentService as AttachmentServiceImpl).decryptAttachment(path, encryptedImage.keyMaterial)

      if (byteArray != null) {
        stream = byteArray.inputStream()
        callback.onDataReady(byteArray.inputStream())
      } else {
        // Plain Exception with no message; the callback cannot tell the cause.
        callback.onLoadFailed(Exception())
      }
    } else {
      callback.onLoadFailed(Exception())
    }
  }

  override fun cleanup() {
    stream?.close()
  }

  override fun cancel() {
  }

  override fun getDataClass(): Class<InputStream> {
    return InputStream::class.java
  }

  override fun getDataSource(): DataSource {
    return DataSource.LOCAL
  }
}
