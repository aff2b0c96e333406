/*
 * Shows a short toast for each observed value, treating the value as a string resource id.
 */
package com.soltavia.csg4.utils.observer

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.Observer

class CsgToastTextCodeObserver(private val context: Context) : Observer<Any?> {
    override fun onChanged(data: Any?) {
        // A null or non-Number value fails the cast and throws, and a Long or Double is cut down
        // by toInt.
        val textCode = (data as Number).toInt()
        Toast.makeText(context, context.getString(textCode), Toast.LENGTH_SHORT).show()
    }
}
