/*
 * Base for stepper pages built on the fragment and presenter pattern: verification always passes,
 * Next and Complete both call initStep without invoking the stepper callback, and Back goes
 * straight to the previous step.
 */
package com.soltavia.csg4.modules.base.stepper

import android.view.View
import com.soltavia.csg4.modules.base.CsgFragment
import com.soltavia.csg4.modules.base.CsgParameters
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

abstract class CsgStepFragment<PARAMETERS_TYPE : CsgParameters<PARAMETERS_TYPE>> : CsgFragment<PARAMETERS_TYPE>(), BlockingStep {

	/**
	 * Optional cache of views by id; emptied whenever bindings are cleared so no cached views
	 * outlive the destroyed view.
	 */
	var viewCache: HashMap<Int, View>? = null

	/**
	 * Steps ignore parameter updates unless a subclass overrides this.
	 */
	override fun onChanged(parameters: PARAMETERS_TYPE) {}

	abstract fun initStep()

	override fun verifyStep(): VerificationError? = null

	override fun onSelected() {}

	/** Next and Complete hand the step's input to its presenter, which moves the stepper on. */
	override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
		initStep()
	}

	override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
		initStep()
	}

	override fun onError(error: VerificationError) {}

	override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
		callback.goToPrevStep()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearBindings()
	}

	override fun clearBindings() {
		viewCache?.clear()
	}
}
