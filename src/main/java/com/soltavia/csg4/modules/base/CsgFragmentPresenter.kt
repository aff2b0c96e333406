/*
 * Presenter contract for fragments: lifecycle hooks default to no-ops, attach must be implemented,
 * and detach clears the observer on the parameters.
 */
package com.soltavia.csg4.modules.base

import android.content.Intent

abstract class CsgFragmentPresenter<PARAMETER_TYPE : CsgParameters<PARAMETER_TYPE>> {
	
	open fun onViewReady() {}
	open fun onResume() {}
	open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
	
	abstract fun getParameters(): PARAMETER_TYPE
	
	open fun detach() {
		getParameters().observer = null
	}
	
	abstract fun attach(observer: CsgObserver<PARAMETER_TYPE>)
}
