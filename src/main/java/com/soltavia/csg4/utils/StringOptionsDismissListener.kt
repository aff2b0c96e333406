/*
 * A shared click listener that only dismisses the dialog; a null dialog throws.
 */
package com.soltavia.csg4.utils

import android.content.DialogInterface

object StringOptionsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di!!.dismiss()
    }
}
