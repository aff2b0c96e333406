/*
 * Extension helpers that install listeners on views; the editor variant wraps the callback in
 * SafeEditorEnterListener with its default 1000 ms interval.
 */
package com.soltavia.csg4

import android.view.View
import android.widget.TextView

fun View.setSafeClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

fun TextView.setSafeEditorEnterListener(onSafeEnter: () -> Unit) {
    val safeClickListener = SafeEditorEnterListener {
        onSafeEnter()
    }
    setOnEditorActionListener(safeClickListener)
}
