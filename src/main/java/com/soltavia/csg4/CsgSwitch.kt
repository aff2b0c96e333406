package com.soltavia.csg4

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.Switch

/**
 * Switch wrapper. Adds posibilty to set switch value silently.
 * In case when listener needed to be updated without notifying about changes in value, call [setValueSilently]
 *
 * Use [setListener] in order to set on checked state changed listener.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
class CsgSwitch(context: Context, attrs: AttributeSet) : Switch(context, attrs) {

    private var listener: (() -> Unit)? = null

    /**
     * Sets listener which will be called when checked state changes
     */
    fun setListener(listener: () -> Unit) {
        this.listener = listener
        // The callback takes no arguments; read isChecked for the new state.
        setOnCheckedChangeListener { buttonView, isChecked ->
            this.listener?.invoke()
            return@setOnCheckedChangeListener
        }
    }

    /**
     * Set switch value without notifying any listener.
     * Use when something else should be displayed in switch UI.
     */
    fun setValueSilently(checked: Boolean) {
        // Detaches the listener so the change is not reported, then reattaches the same wrapper
        // around listener.
        setOnCheckedChangeListener(null)
        isChecked = checked
        setOnCheckedChangeListener { buttonView, isChecked ->
            this.listener?.invoke()
            return@setOnCheckedChangeListener
        }
    }
}
