/*
 * Callback interface through which parameters hand a changed value to their view.
 */
package com.soltavia.csg4.modules.base

interface CsgObserver<T> {
	fun onChanged(value: T)
}
