/*
 * A dialog button listener that runs the given callback whichever button is pressed.
 */
package com.soltavia.csg4.utils

import android.content.DialogInterface

class KillCodeDialogListener(private val callback: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        callback()
    }
}
