/*
 * Shows a PIN entry screen with ten digit keys, forgot and clear buttons, a row of bullets and a
 * biometric prompt, all wired to callbacks and live data held in CsgPinLockParameters. configure
 * runs once, from the base onCreate, and attaches the click handlers and observers.
 * renderParameters runs on each parameter change and applies one-shot requests: a dialog, a
 * message, a keyboard shake or finishing. One-shot fields are cleared after use so a later render
 * does not repeat them, and biometric callbacks run on a single background thread owned by the
 * activity.
 */
package com.soltavia.csg4.modules.applock

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import java.util.concurrent.Executors

open class CsgPinLockActivity : CsgActivity<CsgPinLockParameters>() {

    /**
     * Each digit key id is this prefix plus the digit; for example, 4 gives csg_pinlock_number4.
     */
    val numberIdPrefix = "csg_pinlock_number"

    /**
     * BiometricPrompt delivers its callback on this thread, so callback code runs off the main
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getLayoutId(): Int = com.cellcrypt.voicecypherultra.R.layout.csg_pinlock

    // Back navigation is disabled while the lock screen is shown.
    override fun onBackPressed() {}

    override fun onDestroy() {
        super.onDestroy()
        // Shut down after the base teardown; tasks already queued still run, but new tasks are no
        // longer accepted.
        executor.shutdown()
    }

    override fun createPresenter(): CsgPresenter<CsgPinLockParameters> = CsgPinLockPresenter(this)

    override fun bindParameters(parameters: CsgPinLockParameters) = configure(parameters)

    /**
     * This overrides the base onChanged directly, so the base onParametersChanged hook is never
     * reached for this screen.
     */
    override fun onChanged(params: CsgPinLockParameters) = renderParameters(params)

    private fun renderParameters(parameters: CsgPinLockParameters) {
        // Finishing takes priority, and the rest of the render is skipped.
        if (parameters.shouldFinish) {
            finish()
            return
        }
        // The dialog and the title are consumed here: each is nulled after it is shown so the next
        // change does not show it again.
        parameters.dialogBuilder?.let {
            it.create().show()
            parameters.dialogBuilder = null
        }
        val layout = findViewById<FrameLayout>(R.id.csg_pinlock_layout)
        parameters.title?.let {
            ArchiverUtils.showMessage(layout, it)
            parameters.title = null
        }
        val receivedPin = parameters.callReceived
        findViewById<ImageView>(R.id.call_received_pin_image).apply {
            visibility = ViewGroupUtilsApi14.c(receivedPin)
            if (receivedPin) {
                animation = AnimationUtils.loadAnimation(this@CsgPinLockActivity, com.cellcrypt.voicecypherultra.R.anim.zoom)
                animate()
            }
        }
        findViewById<TextView>(R.id.call_received_pin_text).apply {
            visibility = ViewGroupUtilsApi14.c(receivedPin)
        }
        // These flags let the screen show over the keyguard and wake the display when a call
        // arrives; this file only adds them and never clears them.
        if (receivedPin) window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (parameters.shakeKeyboard) {
            findViewById<GridLayout>(R.id.csg_pinlock_keyboard).apply {
                startAnimation(AnimationUtils.loadAnimation(this@CsgPinLockActivity, com.cellcrypt.voicecypherultra.R.anim.shake_quick))
            }
            // The flag is reset so only the change that set it makes the keyboard shake.
            parameters.shakeKeyboard = false
        }
    }

    private fun configure(parameters: CsgPinLockParameters) {
        // Views are mapped to digits by list index, so position 0 is the 0 key; if an id is
        // missing, findViewById returns null and setting the listener then fails.
        val numberViews = (0..9).map {
            findViewById<TextView>(resources.getIdentifier(numberIdPrefix + it, "id", packageName))
        }

        numberViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                onNumberClick(index, view, parameters)
            }
        }

        findViewById<TextView>(R.id.csg_pinlock_forgot).setOnClickListener {
            parameters.forgotClickListener()
        }
        findViewById<TextView>(R.id.csg_pinlock_clear).setOnClickListener {
            parameters.clearClickListener()
        }
        // Each posted pair of prompt info and callback starts one new prompt, and the LiveEvent
        // hands each value to the observer only once.
        parameters.biometricEvent.observe(this, Observer {
            val (promptInfo, callback) = it
            BiometricPrompt(this, executor, callback).authenticate(promptInfo)
        })
        val bulletAdapter = CsgBulletAdapter()
        findViewById<RecyclerView>(R.id.pin_bullets).apply {
            adapter = bulletAdapter
        }
        findViewById<RecyclerView>(R.id.pin_bullets).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        // Each emission replaces the whole list and redraws every bullet.
        parameters.bullets.observe(this, Observer {
            bulletAdapter.bullets = it
            bulletAdapter.notifyDataSetChanged()

        })
    }

    private fun onNumberClick(index: Int, view: View, parameters: CsgPinLockParameters) {
        // The haptic tick comes first, then the digit is reported; for example, the key at index 3
        // calls numberClickListener(3).
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        parameters.numberClickListener(index)
    }
}
