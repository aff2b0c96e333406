/*
 * Stepper listener that ignores step selection and return, and runs the given callback only when
 * the complete button is pressed.
 */
package com.soltavia.csg4.modules.base.stepper

import android.view.View
import com.stepstone.stepper.StepperLayout

class CsgOnCompleteStepperListener(val callback: () -> Unit) : StepperLayout.StepperListener {

	override fun onStepSelected(newStepPosition: Int) {}

	override fun onCompleted(completeButton: View) {
		callback()
	}

	override fun onReturn() {}
}
