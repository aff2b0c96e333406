/*
 * A dialog click listener that maps the clicked index to its option text; for example, which 1
 * passes options[1] as a String.
 */
package com.soltavia.csg4.utils

import android.content.DialogInterface

class StringOptionsClickListener(private val callback: (selectedOption: String) -> Unit,
                                 private val options: Array<CharSequence>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        callback(options[which].toString())
    }
}
