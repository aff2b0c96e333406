/*
 * Drops clicks that arrive within delayMillis of the last accepted one, timed with elapsedRealtime
 * so clock changes do not affect it.
 */
package com.soltavia.csg4

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private var delayMillis: Int = 1000,
    private val onSafeCLick: (view: View) -> Unit
) : View.OnClickListener {
    private var lastClickTime: Long = 0
    override fun onClick(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < delayMillis) {
            return
        }
        // Only accepted clicks restart the window, so rapid tapping does not keep extending it.
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeCLick(view)
    }
}
