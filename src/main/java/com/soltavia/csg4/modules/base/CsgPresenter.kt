/*
 * Base presenter for activity screens, with no-op hooks for creation, resume, pause, view
 * readiness, state changes, saving and restoring state, destruction and activity results. detach
 * clears the parameters' observer, while the default attach does nothing.
 */
package com.soltavia.csg4.modules.base

import android.content.Intent
import android.os.Bundle

abstract class CsgPresenter<PARAMETER_TYPE : CsgParameters<PARAMETER_TYPE>> {

	open fun onCreate(state: Bundle?) {}

	open fun onResume() {}

	open fun onPause() {}

	open fun onViewReady() {}

	open fun onStateChanged(oldState: Int, newState: Int) {}

	open fun onRestoreState(bundle: Bundle) {}

	open fun onSaveState(state: Bundle) {}

	open fun onDestroy() {}
	
	open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent) {}

	abstract fun getParameters(): PARAMETER_TYPE

	open fun detach() {
		getParameters().observer = null
	}

	open fun attach(observer: CsgObserver<PARAMETER_TYPE>) {}
}
