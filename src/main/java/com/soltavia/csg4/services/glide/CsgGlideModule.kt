/*
 * App-wide Glide configuration. It registers the encrypted-image loader so Glide can load these
 * models as streams, and it limits Glide's logging.
 */
package com.soltavia.csg4.services.glide

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream

@GlideModule
class CsgGlideModule : AppGlideModule() {

  override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    // append adds this loader after Glide's built-in loaders for the same model and data pair.
    registry.append(CsgEncryptedImage::class.java, InputStream::class.java, CsgEncryptedImageLoaderFactory())
  }

  override fun applyOptions(context: Context, builder: GlideBuilder) {
    // Only error-level Glide logs are kept.
    builder.setLogLevel(Log.ERROR)
  }

}
