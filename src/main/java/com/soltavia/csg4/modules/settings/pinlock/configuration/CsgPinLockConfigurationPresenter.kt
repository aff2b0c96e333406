/*
 * Runs a two-step entry on the inherited PIN pad. firstEntry holds the first PIN until a second
 * one arrives. A match stores the PIN with RESULT_OK; a mismatch clears firstEntry so the next
 * entry counts as first again.
 */
package com.soltavia.csg4.modules.settings.pinlock.configuration

import android.app.Activity
import android.content.Context
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.applock.CsgPinLockPresenter

/**
 * Sets a new PIN: it is typed twice, and stored when both match; a mismatch shakes the keys and
 * starts again.
 */
class CsgPinLockConfigurationPresenter(context: Context) : CsgPinLockPresenter(context) {

    private var firstEntry: String? = null

    init {
        getParameters().title = context.getString(R.string.pin_lock_enter_new)
        // The pad's secondary button, relabelled Cancel by the activity, closes the screen without
        // setting resultCode.
        getParameters().forgotClickListener = {
            getParameters().shouldFinish = true
            getParameters().notifyObserver()
        }
    }

    override fun onViewReady() {}

    override fun onPinEntered(entered: String) {
        pin.clear()
        val parameters = getParameters()
        // For example, 1234 then 1234 sets the PIN, while 1234 then 4321 shakes the keys and
        // treats the next entry as a new first one.
        when (firstEntry) {
            null -> {
                firstEntry = entered
                parameters.title = context.getString(R.string.pin_lock_confirm_new)
            }
            entered -> {
                pinLock.setPin(entered)
                parameters.resultCode = Activity.RESULT_OK
                parameters.shouldFinish = true
            }
            else -> {
                firstEntry = null
                parameters.shakeKeyboard = true
                parameters.title = context.getString(R.string.pin_lock_mismatch)
            }
        }
        showBullets()
        parameters.notifyObserver()
    }
}
