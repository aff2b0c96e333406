/*
 * Draws its image clipped to a rounded rectangle whose corner radius comes from a layout
 * attribute. onSizeChanged rebuilds the clip path for each new size, and onDraw applies that path
 * before the image is drawn.
 */
package com.soltavia.csg4

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.prireto.sc3.R

/**
 * Basic implementation that clips image
 */
class CsgImageHolder : ImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        context.obtainStyledAttributes(attrs, R.styleable.CsgImageHolder, 0, 0).apply {
            try {
                // Index 0 is the first attribute of the CsgImageHolder styleable and defaults to
                // 0, which gives square corners. The one-argument constructor never reads it.
                cornerRadius = getDimension(0, 0f)
            } finally {
                recycle()
            }
        }
    }

    private var cornerRadius = 0f
    private val clipPath = Path()
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.right = w.toFloat()
        bounds.bottom = h.toFloat()
        clipPath.reset()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
    }
}
