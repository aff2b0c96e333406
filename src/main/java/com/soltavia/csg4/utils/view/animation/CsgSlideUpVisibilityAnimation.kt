package com.soltavia.csg4.utils.view.animation

import android.view.View
import android.view.ViewPropertyAnimator

/** Fades the view in while it slides up from below its place, and out while it slides back down. */
class CsgSlideUpVisibilityAnimation(private val durationMillis: Long) : CsgVisibilityAnimation {

    override fun show(view: View): ViewPropertyAnimator {
        view.translationY = view.height.toFloat()
        return view.animate().translationY(0f).alpha(1f).setDuration(durationMillis)
    }

    override fun hide(view: View): ViewPropertyAnimator =
        view.animate().translationY(view.height.toFloat()).alpha(0f).setDuration(durationMillis)
}
