package com.soltavia.csg4.modules.base.stepper

import android.os.Bundle
import com.stepstone.stepper.StepperLayout

class CsgStepController {
	
	var stepperLayout: StepperLayout? = null
	val state = Bundle()
	
	/**
	 * Simulates the click on the next button of the step layout.
	 */
	fun goToNextStep() {
		// Throws if stepperLayout was never set.
		with(stepperLayout!!) {
			val nextStepPosition = currentStepPosition + 1
			
			// On the last step this completes the stepper instead of advancing.
			if(nextStepPosition == adapter.count) {
				OnCompleteClickedCallback().complete()
			} else {
				val stepCount = adapter.count
				
				// Already on the last step: nothing to advance to.
				if (mCurrentStepPosition >= stepCount - 1) {
					return
				}
				
				mCurrentStepPosition++
				onUpdate(mCurrentStepPosition, true)
			}
		}
	}
}
