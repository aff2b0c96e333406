package com.soltavia.csg4.utils

import android.view.View
import android.view.animation.Animation

/**
 * Ends a fade-out of [view]: once [animation] has run its [duration], the view is hidden.
 */
class CsgAnimationFadeOutListener(
    private val animation: Animation,
    private val duration: Long,
    private val view: View
) : Animation.AnimationListener {

    override fun onAnimationStart(started: Animation) {
        animation.duration = duration
    }

    override fun onAnimationEnd(ended: Animation) {
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(repeated: Animation) {
    }
}
