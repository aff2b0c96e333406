package com.soltavia.csg4.utils.view.thumbnail

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF

class CsgFitCenterCropStrategy(
    private val minSize: Point = DEFAULT_MIN_SIZE,
    private val maxSize: Point = DEFAULT_MAX_SIZE
) : CsgCropStrategy {

    /**
     * Each minimum must be strictly below the matching maximum; equal sizes throw as well.
     */
    init {
        if (!(minSize.x < maxSize.x && minSize.y < maxSize.y)) {
            throw InvalidCropAreaException()
        }
    }

    fun computeCrop(imageDimensions: Point): CsgCrop {
        val min = PointF(minSize.x.toFloat(), minSize.y.toFloat())
        val max = PointF(maxSize.x.toFloat(), maxSize.y.toFloat())

        val imageRatio = 1f * imageDimensions.x / imageDimensions.y
        val maxAspectRatio = max.x / max.y

        // With the 300/800 defaults the bounds are 0.375 and about 2.67; ratios outside them get
        // cropped.
        val lowerRatioBound = min.x / max.y
        val upperRatioBound = max.x / min.y
        
        val scaled = PointF()
        val offsets = PointF()

        if (imageRatio == 1f) {
            // Square
            scaled.x = kotlin.math.min(max.x, max.y)
            scaled.y = scaled.x
        } else if (imageRatio >= upperRatioBound) {
            // Beyond upper limit - Fit min height, center horizontally and crop the width to max
            scaled.y = min.y
            scaled.x = scaled.y * imageRatio
            // E.g. 4000x1000 (ratio 4) scales to 1200x300, offset x -200, output 800x300.
            offsets.x = (max.x - scaled.x) / 2
        } else if (imageRatio <= lowerRatioBound) {
            // Beyond lower limit - Fit min width, center vertically and crop the height to max
            scaled.x = min.x
            scaled.y = scaled.x / imageRatio
            offsets.y = (max.y - scaled.y) / 2
        } else if (imageRatio >= maxAspectRatio) {
            // Fit width
            scaled.x = max.x
            scaled.y = scaled.x / imageRatio
        } else {
            // Fit height
            scaled.y = max.y
            scaled.x = scaled.y * imageRatio
        }

        // A non-zero offset means that side overflowed the maximum, so it is clamped to it.
        val width = if (offsets.x == 0f) {
            scaled.x
        } else {
            max.x
        }

        val height = if (offsets.y == 0f) {
            scaled.y
        } else {
            max.y
        }

        // Create a matrix to let the Canvas transform the image pixels
        // when drawing the image in a new (cropped) Bitmap

        val scale: Float = if (width > height) {
            // 4000x1000 cropped to 800x300 gives 300 / 1000 = 0.3.
            height / imageDimensions.y.toFloat()
        } else {
            width / imageDimensions.x.toFloat()
        }

        val matrix = Matrix()
        matrix.setScale(scale, scale)

        // toInt truncates fractional sizes.
        return CsgCrop(offsets.x, offsets.y, width.toInt(), height.toInt(), matrix)
    }

    companion object {
        val DEFAULT_MIN_SIZE = Point(300, 300)
        val DEFAULT_MAX_SIZE = Point(800, 800)
    }

}
