/*
 * Holds screen state shared between a presenter and its view: plain fields for title, subtitle,
 * description and step index, one-shot LiveEvent channels for errors, progress, visibility,
 * toasts, dialogs and intent results, and one observer that is told about changes.
 */
package com.soltavia.csg4.modules.base

import android.app.Activity.RESULT_CANCELED
import android.app.AlertDialog
import android.content.Intent
import com.hadilq.liveevent.LiveEvent

abstract class CsgParameters<T> {
	
	/**
	 * Assigning a non-null observer notifies it at once; assigning null only clears it.
	 */
	var observer: CsgObserver<T>? = null
		set(value) {
			field = value

			value?.let {
				notifyObserver()
			}
		}
	
	/**
	 * Passes this object to the observer as T, so a subclass must use itself as T.
	 */
	open fun notifyObserver() {
		//noinspection unchecked
		observer?.onChanged(this as T)
	}
	
	// Sets the observer and immediately notifies it with the current parameters
	fun observe(obs: CsgObserver<T>) {
		observer = obs
	}
	
	var title    : String? = null
	var subtitle : Int? = null
	var description: String? = null
	var stepIndex: Int? = null
	
	val errorMessageEvent = LiveEvent<String>()
	val progressEvent     = LiveEvent<Int>()
	val visibilityEvent   = LiveEvent<Int>()
	val toastEvent        = LiveEvent<String>()
	val dialogEvent       = LiveEvent<AlertDialog.Builder>()
	
	var dialogBuilder: AlertDialog.Builder? = null
	var intent       : Intent? = null
	var resultCode   : Int = RESULT_CANCELED
	
	val intentResultEvent = LiveEvent<Pair<Intent, Int?>>()
}
