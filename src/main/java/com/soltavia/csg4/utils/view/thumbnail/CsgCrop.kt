/*
 * Holds a crop's draw offset, output pixel size and scaling matrix.
 */
package com.soltavia.csg4.utils.view.thumbnail

import android.graphics.Matrix

data class CsgCrop(
    val x: Float, val y: Float,
    val width: Int, val height: Int,
    val matrix: Matrix
)
