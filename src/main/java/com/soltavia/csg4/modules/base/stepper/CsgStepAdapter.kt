/*
 * Fragment step adapter over a list: the count is the list size and each step is the fragment at
 * that position, which must implement Step or the cast fails.
 */
package com.soltavia.csg4.modules.base.stepper

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

class CsgStepAdapter(fm: FragmentManager, context: Context, var stepsList: List<Fragment>) : AbstractFragmentStepAdapter(fm, context) {
	
	override fun getCount(): Int {
		return stepsList.size
	}

	override fun createStep(position: Int): Step = stepsList[position] as Step
}
