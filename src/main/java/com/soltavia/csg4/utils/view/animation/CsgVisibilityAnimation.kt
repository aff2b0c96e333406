package com.soltavia.csg4.utils.view.animation

import android.view.View
import android.view.ViewPropertyAnimator

/** How a view appears and disappears; the caller adds start and end actions to the animators. */
interface CsgVisibilityAnimation {
    fun show(view: View): ViewPropertyAnimator

    fun hide(view: View): ViewPropertyAnimator
}
