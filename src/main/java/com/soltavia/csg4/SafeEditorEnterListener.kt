/*
 * Runs a callback when the keyboard sends Done or an Enter key, but at most once per
 * minIntervalMillis. Enter events that arrive sooner are consumed and do not run the callback.
 */
package com.soltavia.csg4

import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class SafeEditorEnterListener(
    private var minIntervalMillis: Int = 1000,
    private val onSafeEnter: () -> Unit,
) : TextView.OnEditorActionListener {
    private var lastActionTime: Long = 0L
    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        val isEnterAction: Boolean =
            actionId == EditorInfo.IME_ACTION_DONE ||
                (
                    event != null &&
                        (event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)
                )
        if (!isEnterAction) {
            // Other actions return false, so the default handling still applies to them.
            return false
        }
        val currentTime: Long = SystemClock.elapsedRealtime()
        // For example, an action at 5000 ms followed by one at 5400 ms gives 400 < 1000, so the
        // second one is swallowed.
        if (currentTime - lastActionTime < minIntervalMillis) {
            return true
        }
        lastActionTime = SystemClock.elapsedRealtime()
        onSafeEnter()
        return true
    }
}
