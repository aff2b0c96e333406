package com.soltavia.csg4.modules.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates getLayoutId() and forwards lifecycle calls to a presenter that is built in onCreate.
 */
abstract class CsgFragment<PARAMETERS_TYPE : CsgParameters<PARAMETERS_TYPE>> : Fragment(), CsgObserver<PARAMETERS_TYPE> {
	
	lateinit var presenter: CsgFragmentPresenter<PARAMETERS_TYPE>
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(getLayoutId(), container, false)
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Must run before onViewCreated, which reads the lateinit presenter; earlier access
		// throws.
		presenter = createPresenter()
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		presenter.onViewReady()
		
		val parameters = presenter.getParameters()
		configure(parameters)
		// Renders the current parameters once; the presenter attaches its observer in onResume.
		onChanged(parameters)
	}
	
	override fun onResume() {
		super.onResume()
		presenter.onResume()
		presenter.attach(this)
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// The presenter's registrations end with it, as an activity's do: a paused list (home's,
		// under an open conversation) still follows its data.
		presenter.detach()
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		clearBindings()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		presenter.onActivityResult(requestCode, resultCode, data)
	}
	
	/** Binds the views to the parameters once, when the view is created. */
	open fun configure(parameters: PARAMETERS_TYPE) {}

	abstract fun getLayoutId(): Int
	abstract fun createPresenter(): CsgFragmentPresenter<PARAMETERS_TYPE>
	abstract override fun onChanged(parameters: PARAMETERS_TYPE)
	abstract fun clearBindings()
}
