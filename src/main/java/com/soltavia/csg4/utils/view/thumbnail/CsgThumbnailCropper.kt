/*
 * Pairs a bitmap with a crop strategy, throwing EmptyBitmapException at construction when the
 * bitmap's byteCount is zero.
 */
package com.soltavia.csg4.utils.view.thumbnail

import android.graphics.Bitmap

class CsgThumbnailCropper(val image: Bitmap, val crop: CsgCropStrategy) {

    companion object {
        val DEFAULT_STRATEGY: CsgCropStrategy = CsgFitCenterCropStrategy()
    }

    init {
        if (image.byteCount == 0) {
            throw EmptyBitmapException()
        }
    }
}
