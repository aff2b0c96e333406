package com.soltavia.csg4.utils.view.animation

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View

/**
 * Animates a view's background through the given colours over duration milliseconds.
 */
class CsgColorTransitionAnimator(private val view: View, colors: IntArray, duration: Long) {

    private val animator = ValueAnimator.ofObject(ArgbEvaluator(), *colors.toTypedArray()).apply {
        this.duration = duration
        addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
    }

    fun start() = animator.start()
}
