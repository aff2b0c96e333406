/*
 * Glide transformation that crops a loaded bitmap into a thumbnail. transform wraps the input in
 * CsgThumbnailCropper, which throws on an empty bitmap, and gets a CsgCrop for the bitmap's size.
 * It then draws the bitmap into a new ARGB_8888 bitmap of the crop's size, offset and scaled by
 * the crop. outWidth and outHeight are ignored.
 */
package com.soltavia.csg4.utils.view.thumbnail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class CsgThumbnailTransform(
    private val crop: CsgCropStrategy
) : BitmapTransformation() {

    companion object {
        // Unique ID of this transformation, used for the disk cache key.
        private val ID_BYTES =
            "com.soltavia.csg4.utils.view.thumbnail.CsgThumbnailTransform".toByteArray()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val cropper = CsgThumbnailCropper(toTransform, crop)
        val dimensions = Point(cropper.image.width, cropper.image.height)
        // The cast requires a CsgFitCenterCropStrategy; any other strategy throws
        // ClassCastException here.
        val crop = (cropper.crop as CsgFitCenterCropStrategy).computeCrop(dimensions)

        val image = Bitmap.createBitmap(
            crop.width,
            crop.height,
            Bitmap.Config.ARGB_8888
        )

        val bitmap = cropper.image

        val canvas = Canvas(image)
        // Translating before concat keeps the offsets in output pixels, unscaled by the matrix.
        canvas.translate(crop.x, crop.y)
        canvas.concat(crop.matrix)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        return image
    }
}
