/*
 * Sizes and fills a thumbnail ImageView from raw image bytes. It reads only the image dimensions,
 * lets the crop strategy pick the view size, and has Glide decode and transform the bytes,
 * skipping the load when the content hash matches the previous call. Null bytes show the
 * placeholder and clear the hash.
 */
package com.soltavia.csg4.modules.messaging.holder

import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.utils.view.thumbnail.CsgFitCenterCropStrategy
import com.soltavia.csg4.utils.view.thumbnail.CsgThumbnailTransform

class CsgThumbnailBinder(val rootView: View, val imageView: ImageView) {

    val cropStrategy = CsgFitCenterCropStrategy()
    val thumbnailTransform = CsgThumbnailTransform(cropStrategy)
    /**
     * Content hash of the bytes last given to Glide. Null means nothing is loaded, so the next
     * non-null bytes always load.
     */
    var lastHash: Int? = null
    fun loadThumbnail(bytes: ByteArray?) {
        if (bytes != null) {
            val options = BitmapFactory.Options()
            // Reads only the header to fill outWidth and outHeight, without allocating a bitmap.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

            val size = Point(options.outWidth, options.outHeight)
            val cropSize = cropStrategy.computeCrop(size)

            imageView.layoutParams.width = cropSize.width
            imageView.layoutParams.height = cropSize.height
            imageView.requestLayout()

            // Skip reloading when the same bytes were loaded last time
            val hash = bytes.contentHashCode()
            if (lastHash == null || hash != lastHash) {
                Glide.with(rootView)
                    .load(bytes)
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .transform(thumbnailTransform)
                    .into(imageView)
                lastHash = hash
            }
        } else {
            imageView.setImageResource(R.drawable.thumbnail_placeholder)
            lastHash = null
        }
    }
}
