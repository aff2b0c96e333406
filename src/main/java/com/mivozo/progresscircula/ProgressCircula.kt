/*
 * Draws a circular progress arc that keeps redrawing itself frame by frame. In determinate mode,
 * setting progress turns off indeterminate mode, and onDraw steps a displayed value toward the
 * target and turns it into the arc's sweep while the start angle spins. In indeterminate mode the
 * sweep grows to a full circle and shrinks back. Each onDraw posts the next frame while
 * needsRedraw is true, and only reaching 100 in determinate mode clears it.
 */
package com.mivozo.progresscircula

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

class ProgressCircula(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private lateinit var rimPaint: Paint
    private lateinit var textPaint: Paint

    private val arcBounds: RectF = RectF()
    private val textBounds = Rect()

    private var growing = false
    private var spinAngle: Float = 0.toFloat()
    private var stepFactor: Int = 0
    private var animatedProgress: Int = 0
    /**
     * Target percent, which the drawn value follows one step per frame, so going from 0 to 40
     * takes 40 frames. A value of 100 or more posts no redraw from this setter.
     */
    var progress: Int = 0
        set(value) {
            field = value
            indeterminate = false
            if (field < 100) {
                needsRedraw = true
                postInvalidate()
            }
        }

    private var arcSweep: Float = 0.toFloat()
    private var arcStart: Float = 0.toFloat()

    var speed = 4f
    private var needsRedraw: Boolean = true
        private set

    var indeterminate: Boolean = true
        set(value) {
            field = value
            if (value) {
                showProgress = false
                needsRedraw = true
                postInvalidate()
            }
        }
    var showProgress: Boolean = true
        set(value) {
            field = value
            postInvalidate()
        }

    @ColorInt
    var textColor: Int = -16777216
        set(value) {
            field = value
            textPaint.color = value
        }

    @ColorInt
    var rimColor: Int = -65536
        set(value) {
            field = value
            rimPaint.color = value
        }

    var rimWidth: Float = SafeParcelWriter.b(15)
        set(value) {
            field = value
            rimPaint.strokeWidth = value
        }

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.ProgressCircula, 0, 0).apply {
            try {
                progress = getInteger(R.styleable.ProgressCircula_pgc_progress, progress)
                showProgress = getBoolean(R.styleable.ProgressCircula_pgc_showProgress, showProgress)
                // This is read after progress, so a true indeterminate attribute undoes the switch
                // made by the progress setter and also hides the text.
                indeterminate = getBoolean(R.styleable.ProgressCircula_pgc_indeterminate, indeterminate)
                rimColor = getInteger(R.styleable.ProgressCircula_pgc_rimColor, rimColor)
                rimWidth = getDimension(R.styleable.ProgressCircula_pgc_rimWidth, rimWidth)
                textColor = getInteger(R.styleable.ProgressCircula_pgc_textColor, textColor)
                speed = getFloat(R.styleable.ProgressCircula_pgc_speed, speed)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Runs as part of the primary constructor, before the secondary constructor's body, so the
     * color and width setters called there find the paints already created.
     */
    init {
        rimPaint = Paint().apply {
            this.color = rimColor
            this.strokeWidth = rimWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        textPaint = Paint().apply {
            this.color = this@ProgressCircula.textColor
            textAlign = Paint.Align.CENTER
            textSize = SafeParcelWriter.b(16)
        }

        growing = true
        stepFactor = 4
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!indeterminate) {
            spinAngle += 3 * speed
        }

        val width = width.toFloat()
        val height = height.toFloat()
        val radius = (if (width > height) height / 2 else width / 2) - paddingBottom



        // The radius comes from the shorter side less the bottom padding, and is inset by half the
        // stroke so the stroke stays inside the view. Example: a 200x300 view with no padding and
        // a rim of 40 gives radius 100, inset 80, and bounds of x 20..180 and y 70..230.
        val diameter = radius - rimWidth / 2

        val xStart = width / 2 - diameter
        val xEnd = width / 2 + diameter
        val yStart = height / 2 - diameter
        val yEnd = height / 2 + diameter

        arcBounds.set(xStart, yStart, xEnd, yEnd)

        if (!indeterminate) {
            // With speed 4, the determinate start angle moves 12 degrees per frame.
            arcStart = spinAngle % 360
            if (spinAngle > 360)
                spinAngle = 0f
        } else {
            // The arc start moves twice as fast while the sweep is shrinking
            if (!growing) {
                arcStart += 2 * stepFactor * speed
            } else {
                arcStart += stepFactor * speed
            }
        }

        arcStart %= 360

        if (!indeterminate) {
            // Moves one unit per frame toward the target, in either direction.
            if (animatedProgress < progress) {
                animatedProgress++
            } else if (animatedProgress > progress) {
                animatedProgress--
            }

            if (animatedProgress >= 100) {
                needsRedraw = false
            }

            // Example: 25 gives a 90 degree sweep.
            arcSweep = 360 * animatedProgress / 100.toFloat()
        } else {
            // The sweep grows up to a full circle, then shrinks back to nothing
            if (growing) {
                // With stepFactor 4 and speed 4, the sweep changes 16 degrees per frame, so from 0
                // it passes 360 on the 23rd frame (368) and then starts shrinking.
                animatedProgress++
                arcSweep += stepFactor * speed
            } else {
                animatedProgress--
                arcSweep -= stepFactor * speed
            }

            if (arcSweep >= 360) {
                growing = false
            } else if (arcSweep <= 0) {
                growing = true
            }
        }

        canvas.drawArc(arcBounds, arcStart, arcSweep, false, rimPaint)

        // Posting the next frame here drives the animation; once needsRedraw is false, the view
        // stops until a setter posts again.
        if (needsRedraw) {
            postInvalidate()
        }

        if (spinAngle >= 360) {
            spinAngle = 0f
        }

        if (showProgress) {
            val text = "$animatedProgress%"
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            // Text bounds are measured from the baseline, so subtracting their center centers the
            // glyphs vertically; for example, top -12 and bottom 0 put the baseline at center plus
            // 6.
            canvas.drawText(text, width / 2, height / 2 - textBounds.exactCenterY(), textPaint)
        }
    }
}
