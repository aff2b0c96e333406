/*
 * Shows each observed value as a short toast text.
 */
package com.soltavia.csg4.utils.observer

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.Observer

class CsgToastTextObserver(private val context: Context) : Observer<Any?> {
    override fun onChanged(data: Any?) {
        // A null or non-String value fails the cast and throws.
        val text = data as String
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
