package com.soltavia.csg4.utils.view.animation

import androidx.transition.Transition

/**
 * A transition listener that implements every callback itself.
 */
interface CsgTransitionListener : Transition.TransitionListener
