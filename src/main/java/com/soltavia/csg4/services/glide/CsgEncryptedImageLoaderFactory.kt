/*
 * Factory that Glide calls to build a loader for encrypted-image models. Each request gets a fresh
 * fetcher, keyed by the model itself.
 */
package com.soltavia.csg4.services.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

class CsgEncryptedImageLoaderFactory : ModelLoaderFactory<CsgEncryptedImage, InputStream> {

  override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CsgEncryptedImage, InputStream> {
    return object : ModelLoader<CsgEncryptedImage, InputStream> {
      override fun buildLoadData(
        model: CsgEncryptedImage,
        width: Int,
        height: Int,
        options: Options
      ): ModelLoader.LoadData<InputStream> {
        // ObjectKey uses the model's equals and hashCode, so requests with the same path and equal
        // key bytes share one cache entry.
        return ModelLoader.LoadData(ObjectKey(model), CsgEncryptedImageFetcher(model))
      }

      /**
       * Accepts every model. Models with a null path or key are rejected later, when the fetcher
       * loads.
       */
      override fun handles(model: CsgEncryptedImage): Boolean {
        return true
      }
    }
  }

  override fun teardown() {
  }
}
