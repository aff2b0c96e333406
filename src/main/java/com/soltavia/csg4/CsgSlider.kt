/*
 * Draws a slide-to-confirm control: a pill-shaped track, a draggable thumb with an inset icon, and
 * centered text that fades as the thumb advances. Width and height stay 0 until onSizeChanged, so
 * positions mean nothing before layout. Touch moves the logical position; setPosition derives
 * progress, fade and the drawn thumb x from it, and onDraw paints from those fields. Releasing at
 * 80% of the travel or more, when not locked, disables the view and plays slide-to-end, shrink and
 * regrow animations before calling onSlideCompleteListener; otherwise the thumb animates back to
 * the start.
 */
package com.soltavia.csg4

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cellcrypt.voicecypherultra.R

import kotlin.math.min

class CsgSlider  @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.csgSlideStyle
) : View(context, attrs, defStyleAttr) {

    /**
     * Serves as a source of a configured text paint and of the text transformation used in onDraw;
     * it is not attached to the view hierarchy here.
     */
    private val textView = TextView(context)

    /**
     * Fallback size in dp, converted to pixels in init; the sliderHeight attribute can override
     * the height, but nothing overrides the width.
     */
    private var defaultHeightDp = 72f
    private var defaultWidthDp = 280f

    /**
     * Track corner radius; onSizeChanged sets it to half the height, which gives round ends, and
     * until then it stays -1.
     */
    var radius: Int = -1

    /**
     * The setter pushes the value into textView and then re-syncs textPaint from its paint, so
     * drawing picks up the text view's current settings.
     */
    var text: CharSequence = ""
        set(value) {
            field = value
            textView.text = field
            textPaint.set(textView.paint)
            invalidate()
        }

    /**
     * Text anchor computed in onSizeChanged; -1 until the first layout.
     */
    private var textBaselineY: Float = -1f
    private var textX: Float = -1f

    /**
     * Text opacity factor, 1 minus progress: 1 at the start and 0 at the end of the travel, scaled
     * to 0..255 in onDraw.
     */
    var alphaFraction: Float = 1f

    var iconRes: Int = R.drawable.csg_check

    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var textPaint = textView.paint


    /**
     * Progress a release must reach to complete. With a travel of 624 px the thumb must be at 500
     * or more, since 499 / 624 is about 0.7997.
     */
    private val threshold = 0.8f
    private var thumbRect: RectF = RectF()
    private var trackRect: RectF = RectF()

    /**
     * X of the previous touch event; each move applies only the delta since then.
     */
    var lastTouchX = 0f

    /**
     * Set only when ACTION_DOWN lands on the thumb; moves are ignored otherwise.
     */
    var dragging = false

    private var defaultHeight: Int = 0
    private var defaultWidth: Int = 0

    /**
     * Cached size from onSizeChanged; 0 before the first layout, which makes the travel width -
     * height zero.
     */
    private var width = 0
    private var height = 0

    /**
     * Nothing here changes this from 0, so the track spans the full width.
     */
    private var leftInset = 0

    /**
     * Gap between track and thumb on every side. The thumb is height - 2 * margin wide, so raising
     * margin by half the thumb width collapses it to zero width; the completion animation does
     * that and then returns to initialMargin.
     */
    var margin = 0
    private var initialMargin = 0

    var onSlideCompleteListener: (() -> Unit)? = null


    /**
     * Each color setter updates the matching paint, view or drawable and requests a redraw.
     */
    var outerColor: Int = 0
        set(value) {
            outerPaint.color = value
            field = value
            invalidate()
        }

    var innerColor: Int = 0
        set(value) {
            innerPaint.color = value
            field = value
            invalidate()
        }

    var textColor: Int = 0
        set(value) {
            textView.setTextColor(value)
            textPaint.color = value
            field = value
            invalidate()
        }

    /**
     * Tints icon, so it may only be assigned after icon is loaded in init; before that, the
     * lateinit read throws.
     */
    var iconColor: Int = 0
        set(value) {
            icon.setTint(value)
            field = value
            invalidate()
        }
    /**
     * Logical distance of the thumb from its start in pixels, kept within 0..width - height by the
     * touch handler in either direction.
     */
    private var position = 0
    /**
     * Drawn left x of the thumb. Example: width 840, height 216 and position 100 give 100, or 840
     * - 216 - 100 = 524 when reversed.
     */
    private var effectivePosition = 0
    private var textSize: Int = 0


    /**
     * Fraction of the travel covered, 0..1; compared with threshold on release.
     */
    var progress = 0f
    /**
     * When true, every release animates the thumb back instead of completing.
     */
    var locked: Boolean = false

    /**
     * The setter re-derives effectivePosition so the thumb is mirrored; before layout the travel
     * is 0 and setPosition leaves effectivePosition unchanged.
     */
    var reversed: Boolean = false
        set(value) {
            field = value
            setPosition(position)
            invalidate()
        }

    private lateinit var icon: Drawable
    private var defaultIconMargin = 0
    private var iconMargin = 0

    /**
     * Runs from the collapsed margin back to initialMargin with an overshoot. Its start is fixed
     * when built, right after getDisappearAnimator and before either runs, so both use the same
     * margin and thumb width: margin 12 and thumb 192 give 12 to 108, then 108 to 12.
     */
    private fun getAppearAnimator(): Animator =
        ValueAnimator.ofInt(margin + (thumbRect.width() / 2).toInt(), initialMargin).apply {
            addUpdateListener { animation ->
                margin = animation.animatedValue as Int
                invalidateTrack()
            }
            interpolator = AnticipateOvershootInterpolator(2f)
        }

    /**
     * Raises margin by half the thumb width, shrinking the thumb to zero width around its center.
     */
    private fun getDisappearAnimator(): Animator =
        ValueAnimator.ofInt(margin, margin + (thumbRect.width() / 2).toInt()).apply {
            addUpdateListener { animation ->
                margin = animation.animatedValue as Int
                invalidateTrack()
            }
            interpolator = AnticipateOvershootInterpolator(2f)
        }

    /**
     * Carries the thumb from its current position to the end of the travel, updating progress and
     * fade each frame.
     */
    private fun getFinalAnimator(): Animator =
        ValueAnimator.ofInt(position, width - height).apply {
            addUpdateListener { animation ->
                setPosition(animation.animatedValue as Int)
                invalidateTrack()
            }
        }


    /**
     * Reads styled attributes with fallbacks from resources, then builds the paints and the icon.
     * The text attribute must be present, as the !! throws when it is missing.
     */
    init {

        val a = context.theme.obtainStyledAttributes(attrs, com.prireto.sc3.R.styleable.CsgSlideView, defStyleAttr, R.style.CsgSlideView)

        var tint = 0
        var iconColor = 0
        var outerColor = 0
        var textColor = 0
        var innerColor = 0
        try {

            defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultHeightDp, resources.displayMetrics).toInt()
            defaultWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultWidthDp, resources.displayMetrics).toInt()

            // Only the height comes from attributes; onMeasure uses defaultWidth as the preferred
            // width.
            defaultHeight = a.getDimensionPixelSize(R.styleable.CsgSlideView_sliderHeight, defaultHeight)

            tint = ContextCompat.getColor(context, R.color.defaultAccent)
            val white = ContextCompat.getColor(context, R.color.white)

            outerColor = a.getColor(R.styleable.CsgSlideView_outerColor,  tint)
            innerColor = a.getColor(R.styleable.CsgSlideView_innerColor,  white)
            textColor = white
            // Text color precedence: explicit textColor, else innerColor when that was set
            // explicitly, else white.
            if (a.hasValue(R.styleable.CsgSlideView_textColor))
                textColor = a.getColor(R.styleable.CsgSlideView_textColor, white)
            else if (a.hasValue(R.styleable.CsgSlideView_innerColor))
                textColor = innerColor

            this.text = a.getString(R.styleable.CsgSlideView_text)!!
            setTextSize(a.getDimensionPixelSize(R.styleable.CsgSlideView_textSize, resources.getDimensionPixelSize(R.dimen.default_text_size)))
            this.textColor = textColor
            this.locked = a.getBoolean(R.styleable.CsgSlideView_locked, false)

            // Setting reversed here runs setPosition while width and height are still 0, so it
            // only resets progress and fade.
            this.reversed = a.getBoolean(R.styleable.CsgSlideView_reversed, false)

            a.getBoolean(R.styleable.CsgSlideView_rotateIcon, true)
            initialMargin = a.getDimensionPixelSize(R.styleable.CsgSlideView_areaMargin, resources.getDimensionPixelSize(R.dimen.default_area_margin))

            this.margin = this.initialMargin

            this.iconRes = a.getResourceId(R.styleable.CsgSlideView_icon_drawable, R.drawable.csg_check)

            // Icon color precedence: checkColor, else outerColor when that was set explicitly,
            // else the accent tint.
            var check = tint
            if (a.hasValue(R.styleable.CsgSlideView_checkColor))
                check = a.getColor(R.styleable.CsgSlideView_checkColor, tint)
            else if (a.hasValue(R.styleable.CsgSlideView_outerColor))
                check = outerColor
            iconColor = check

        } finally {
            // Done in finally so the TypedArray is released even if an attribute read throws.
            a.recycle()
        }

        // Built from zero sizes here; onDraw rebuilds both rectangles from current fields before
        // they are used.
        thumbRect = RectF(
            (margin + effectivePosition).toFloat(),
            margin.toFloat(),
            (effectivePosition + height).toFloat() - margin,
            height.toFloat() - margin
        )

        trackRect = RectF(leftInset.toFloat(), 0f, (width - leftInset).toFloat(), height.toFloat())


        icon = context.resources.getDrawable(iconRes)

        // Center alignment makes textX the horizontal center of the text.
        textPaint.textAlign = Paint.Align.CENTER
        // Assigning through the setters applies the colors; iconColor comes last because its
        // setter tints icon, loaded just above.
        this.outerColor = outerColor
        this.innerColor = innerColor
        this.iconColor = iconColor

        defaultIconMargin = context.resources.getDimensionPixelSize(R.dimen.default_icon_margin)
        iconMargin = defaultIconMargin
    }

    /**
     * Position 0 maps to width - height when reversed, so the thumb then starts at the right edge.
     */
    private fun setEffectivePosition(position: Int) {
        effectivePosition = if (reversed) width - height - position else position
    }

    /**
     * Example: travel 624 and position 312 give progress 0.5 and alphaFraction 0.5. With zero
     * travel it avoids dividing by zero and leaves effectivePosition as it was.
     */
    private fun setPosition(newPosition: Int) {
        position = newPosition
        if ((width - height) == 0) {
            progress = 0f
            alphaFraction = 1f
        } else {
            progress = position.toFloat() / (width - height)
            alphaFraction = 1 - (position.toFloat() / (width - height))
            setEffectivePosition(position = position)
        }
    }

    /**
     * Sizes the text view in pixels, then copies its paint so drawing uses the new size.
     */
    private fun setTextSize(size: Int) {
        this.textSize = size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textPaint.set(textView.paint)
    }

    /**
     * Paints track, thumb, text, then icon, so the text lies over the thumb and the icon over the
     * text.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (canvas == null) return
        trackRect.set(leftInset.toFloat(), 0f, (width - leftInset).toFloat(), height.toFloat())
        canvas.drawRoundRect(trackRect, radius.toFloat(), radius.toFloat(), outerPaint)


        // Scales the corner radius by the thumb's share of the height to keep the thumb a pill:
        // height 216 and margin 12 give 192 / 216, and radius 108 becomes 96, half the thumb
        // height.
        val innerFraction = (height - (margin * 2)).toFloat() / height.toFloat()
        thumbRect.set(
            (margin + effectivePosition).toFloat(),
            margin.toFloat(),
            (effectivePosition + height).toFloat() - margin,
            height.toFloat() - margin
        )
        canvas.drawRoundRect(
            thumbRect,
            radius * innerFraction,
            radius * innerFraction,
            innerPaint
        )

        textPaint.alpha = (alphaFraction * 255f).toInt()

        // Applies the text view's transformation method, if any, as the text view would when
        // displaying the text.
        val text = textView.transformationMethod?.getTransformation(text, textView) ?: text
        canvas.drawText(text, 0, text.length, textX, textBaselineY, textPaint)

        canvas.save()
        icon.setBounds(
            thumbRect.left.toInt() + iconMargin,
            thumbRect.top.toInt() + iconMargin,
            thumbRect.right.toInt() - iconMargin,
            thumbRect.bottom.toInt() - iconMargin
        )
        // When the insets exceed the thumb, as while it collapses, the bounds invert and the icon
        // is skipped.
        if (icon.bounds.left <= icon.bounds.right && icon.bounds.top <= icon.bounds.bottom) {
            icon.draw(canvas)
        }
        canvas.restore()

    }

    /**
     * Height is always defaultHeight whatever the height spec; width is the default capped by an
     * AT_MOST limit, or the exact size. Example: default 840 with AT_MOST 600 gives 600.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val desiredWidth: Int = when (widthMode) {
            MeasureSpec.AT_MOST -> min(defaultWidth, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.UNSPECIFIED -> defaultWidth
            else -> defaultWidth
        }

        setMeasuredDimension(desiredWidth, defaultHeight)
    }

    /**
     * Recomputes layout-dependent values and puts the thumb back at the start on every size
     * change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        width = w
        height = h

        radius = h / 2

        // This local is the text margin resource, not the thumb margin field.
        val margin = context.resources.getDimensionPixelSize(R.dimen.text_margin)

        // Shifts the text center by half the margin away from the thumb's starting side: width 840
        // and margin 40 give textX 440, or 400 when reversed.
        val x = if (reversed) width - margin else width + margin

        textX = x / 2f
        // Ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyph box is centered on height / 2.
        textBaselineY = (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)

        setPosition(newPosition = 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A disabled view, including one that has completed, falls back to default handling.
        if (event == null || !isEnabled) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y

                // Hit-tests a height-sized square at the drawn thumb x, so it works in both
                // directions and includes the margin.
                val fits = 0 < y && y < height && effectivePosition < x && x < (effectivePosition + height)
                if (fits) {
                    dragging = true
                    lastTouchX = event.x
                    // Keeps parents such as scrolling containers from taking over the gesture
                    // mid-drag.
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                // Reports a click on every press, on or off the thumb.
                performClick()
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    val dx = (event.x - lastTouchX)
                    lastTouchX = event.x

                    // When reversed, a leftward move increases the logical position.
                    setPosition(if (reversed) position - dx.toInt() else position + dx.toInt())

                    // Clamps to 0..travel: travel 624, position 600 and dx +50 give 650, clamped
                    // to 624.
                    if (position < 0) setPosition(0)
                    if (position > width - height) setPosition(width - height)

                    invalidateTrack()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)

                // Animates back to the start over 300 ms; a thumb already at 0 needs no animation.
                if (position > 0) {
                    ValueAnimator.ofInt(position, 0).apply {
                        duration = 300
                        addUpdateListener {
                            setPosition(it.animatedValue as Int)
                            invalidateTrack()
                        }
                        start()
                    }
                }

                dragging = false
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)

                // Locked or short releases snap back as on cancel; a release at position 0 matches
                // no branch and changes nothing.
                when {
                    (position > 0 && locked) || (position > 0 && progress < threshold) -> {

                        ValueAnimator.ofInt(position, 0).apply {
                            duration = 300
                            addUpdateListener {
                                setPosition(it.animatedValue as Int)
                                invalidateTrack()
                            }
                            start()
                        }
                    }

                    position > 0 && progress >= threshold -> {

                        // Blocks further touches while animating; this class does not enable the
                        // view again.
                        isEnabled = false

                        val animators = mutableListOf<Animator>()
                        // The slide to the end is skipped when the thumb is already there.
                        if (position < width - height) animators += getFinalAnimator()
                        animators += getDisappearAnimator()
                        animators += getAppearAnimator()

                        AnimatorSet().apply {
                            playSequentially(*(animators.toTypedArray()))
                            // AnimatorSet applies this duration to each child, so the sequence
                            // lasts up to 900 ms.
                            duration = 300
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    onSlideCompleteListener?.invoke()
                                }
                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationStart(animation: Animator) {}
                            })
                            start()
                        }
                    }
                }

                dragging = false
            }
        }

        // Consumes every event while enabled, including presses off the thumb.
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }


    /**
     * Redraws only the area where onDraw last laid out the track.
     */
    fun invalidateTrack() {
        invalidate(
            trackRect.left.toInt(),
            trackRect.top.toInt(),
            trackRect.right.toInt(),
            trackRect.bottom.toInt()
        )
    }

    fun setRotateIcon(value: Boolean) {
    }
}
